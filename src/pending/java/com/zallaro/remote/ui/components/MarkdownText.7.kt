package com.zallaro.remote.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimType
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.task.list.items.TaskListItemMarker
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text

@Composable
private fun CodeCopyButton(
    style: MarkdownRenderStyle,
    onClick: () -> Unit
) {
    val source = remember { MutableInteractionSource() }
    // The indication is null, so a press shows no ripple.
    Row(
        modifier = Modifier
            .height(style.copyControlHeight)
            .clip(style.smallShape)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = style.containerPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DimIcon(DimIcons.copy, tint = style.mutedForeground, size = style.copyIconSize)
        Spacer(Modifier.width(style.listItemGap))
        DimText("复制", style.table, style.mutedForeground)
    }
}

// First word of a code block's info string, at most 24 characters.
private fun codeInfoLabel(info: String?): String? {
    // Null, empty or all-whitespace info returns null. For "kotlin title=x" the label is "kotlin".
    val raw = info?.trim()?.split(Regex("\\s+"))?.firstOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: return null
    return raw.take(24)
}

/**
 * Levels 6 and up, and anything below 1, use the caption style.
 */
fun markdownHeadingStyle(level: Int, type: DimType): TextStyle =
    when (level) {
        1 -> type.title.copy(fontWeight = FontWeight.SemiBold, lineHeight = 30.sp)
        2 -> type.body.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 27.sp)
        3 -> type.headline.copy(lineHeight = 25.sp)
        4 -> type.body.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
        5 -> type.label.copy(fontWeight = FontWeight.Medium, lineHeight = 22.sp)
        else -> type.caption.copy(fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    }

private fun markdownInlinePalette(
    style: MarkdownRenderStyle
): InlinePalette = InlinePalette(
    link = style.link,
    code = MONO.copy(
        color = style.foreground,
        fontWeight = FontWeight.Medium,
        background = style.inlineCodeBackground
    )
)

private fun inlineMd(parent: Node, palette: InlinePalette): AnnotatedString = buildAnnotatedString {
    appendInline(parent, palette)
}

private fun AnnotatedString.Builder.appendInline(parent: Node, palette: InlinePalette) {
    var child = parent.firstChild
    while (child != null) {
        // A val copy lets the type checks smart-cast inside the withStyle lambdas, which would not
        // work on the reassigned var.
        val current: Node = child
        // Task list markers are dropped and any other container is flattened into its children, so
        // unknown inline nodes keep their text but lose their styling.
        when (current) {
            is Text -> append(current.literal)
            is SoftLineBreak -> append('\n')
            is HardLineBreak -> append('\n')
            is Image -> withStyle(SpanStyle(color = palette.link, fontStyle = FontStyle.Italic)) {
                append(imageAlt(current))
            }
            is Link -> {
                val url = current.destination.orEmpty()
                // The URL annotation covers the whole link text, including nested styles. A null
                // destination is stored as an empty string, not skipped.
                pushStringAnnotation("URL", url)
                withStyle(SpanStyle(color = palette.link, textDecoration = TextDecoration.Underline)) {
                    appendInline(current, palette)
                }
                // Closes the URL annotation. It must follow the closed style block so pushes and
                // pops stay paired.
                pop()
            }
            is Strikethrough -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                appendInline(current, palette)
            }
            is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                appendInline(current, palette)
            }
            is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                appendInline(current, palette)
            }
            is Code -> withStyle(palette.code) {
                append(current.literal)
            }
            is TaskListItemMarker -> Unit
            else -> appendInline(current, palette)
        }
        child = current.next
    }
}

private fun imageAlt(image: Node): String {
    val text = buildString {
        var child = image.firstChild
        while (child != null) {
            // Only direct Text children count, so alt text inside emphasis or other nodes is
            // dropped.
            if (child is Text) append(child.literal)
            child = child.next
        }
    }
    // Blank or missing alt text falls back to the bare placeholder with no colon.
    return if (text.isBlank()) "[图片]" else "[图片: $text]"
}
