package com.zallaro.remote.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.Heading
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.ThematicBreak

@Composable
private fun MarkdownBlocks(
    root: Node,
    style: MarkdownRenderStyle,
    modifier: Modifier = Modifier,
    contentColor: Color = style.foreground,
) {
    val blocks = remember(root) {
        buildList {
            var child = root.firstChild
            while (child != null) {
                add(child)
                child = child.next
            }
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        blocks.forEachIndexed { index, block ->
            Box(
                modifier = Modifier.padding(top = markdownSpacingBefore(blocks, index, style)),
            ) {
                MarkdownBlock(block, style, contentColor)
            }
        }
    }
}

private fun markdownSpacingBefore(blocks: List<Node>, index: Int, style: MarkdownRenderStyle): Dp {
    if (index == 0) return 0.dp
    val block = blocks[index]
    val previous = blocks[index - 1]
    return when {
        block is Heading -> style.headingBefore[(block.level - 1).coerceIn(0, style.headingBefore.lastIndex)]
        previous is Heading -> style.headingAfter
        block is ThematicBreak || previous is ThematicBreak -> style.containerGap
        isSpaciousMarkdownBlock(block) || isSpaciousMarkdownBlock(previous) -> style.containerGap
        else -> style.blockGap
    }
}

private fun isSpaciousMarkdownBlock(block: Node): Boolean =
    block is FencedCodeBlock ||
        block is IndentedCodeBlock ||
        block is BlockQuote ||
        block is BulletList ||
        block is OrderedList ||
        block is TableBlock

@Composable
private fun MarkdownBlock(block: Node, style: MarkdownRenderStyle, contentColor: Color) {
    val palette = markdownInlinePalette(style)
    when (block) {
        is Heading -> HeadingBlock(
            text = inlineMd(block, palette),
            level = block.level,
            style = style,
            contentColor = contentColor,
        )
        is Paragraph -> MdParagraph(inlineMd(block, palette), style.body, contentColor)
        is FencedCodeBlock -> {
            val code = block.literal.trimEnd()
            val header = codeInfoLabel(block.info)
            if (header?.lowercase(Locale.ROOT) == "mermaid") {
                MarkdownMermaidBlock(code) {
                    CodeBlock(code, header, style)
                }
            } else {
                CodeBlock(code, header, style)
            }
        }
        is IndentedCodeBlock -> CodeBlock(block.literal.trimEnd(), null, style)
        is BlockQuote -> BlockQuoteBlock(block, style)
        is BulletList -> MdList(block, style, contentColor)
        is OrderedList -> MdList(block, style, contentColor)
        is TableBlock -> MdTable(block, style, contentColor)
        is ThematicBreak -> Spacer(Modifier.height(0.dp))
        else -> if (block.firstChild != null) {
            DimText(inlineMd(block, palette), style.body, contentColor)
        }
    }
}

@Composable
private fun HeadingBlock(text: AnnotatedString, level: Int, style: MarkdownRenderStyle, contentColor: Color) {
    DimText(text, style.heading(level), contentColor)
}
