package com.zallaro.remote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow

@Composable
private fun CodeBlock(code: String, language: String?, style: MarkdownRenderStyle) {
    val toast = LocalDimToastState.current
    val clipboard = LocalClipboardManager.current
    // Clipping before the background keeps the fill inside the rounded shape, and the border
    // reuses that same shape.
    val containerModifier = Modifier
        .fillMaxWidth()
        .clip(style.containerShape)
        .background(style.surfaceBody)
        .border(style.borderWidth, style.border, style.containerShape)

    Column(modifier = containerModifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(style.surfaceHeader)
                .padding(start = style.containerPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight pushes the hint and copy button to the end and ellipsizes long language
            // names.
            DimText(
                text = language ?: "code",
                style = style.codeLabel,
                color = style.mutedForeground,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (markdownCodeBlockNeedsHorizontalHint(code)) {
                DimText(
                    text = "↔",
                    style = style.codeLabel,
                    color = style.mutedForeground,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        contentDescription = "可左右滑动查看代码"
                    },
                    maxLines = 1,
                )
            }
            CodeCopyButton(style, {
                // The raw source is copied, not the highlighted string.
                clipboard.setText(AnnotatedString(code))
                toast.show("已复制代码")
            })
        }
        // 标题栏与代码区之间的分隔线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(style.borderWidth)
                .background(style.separator),
        )
        val codeScroll = rememberScrollState()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(codeScroll)
                .padding(style.containerPadding),
        ) {
            // Inside horizontalScroll the text gets unbounded width, so long lines scroll sideways
            // instead of wrapping.
            BasicText(
                text = buildHighlightedCode(code, language, style.codeHighlight),
                style = style.code.copy(color = style.foreground),
            )
        }
    }
}

/**
 * 代码块中是否有行的近似显示宽度超过阈值——决定是否显示 ↔ 提示。
 * 非 ASCII 字符计 2，其余计 1，制表符计 4。
 */
fun markdownCodeBlockNeedsHorizontalHint(code: String): Boolean {
    val threshold = 34
    // lineSequence splits on \n, \r\n and \r. Empty code yields one empty line of width 0, so no
    // hint.
    for (line in code.lineSequence()) {
        var width = 0
        for (ch in line) {
            width += when {
                ch == '\t' -> 4
                // Each UTF-16 char is weighed separately, so an emoji stored as a surrogate pair
                // counts 4.
                ch.code > 0x7F -> 2 // CJK / 全角 / emoji 近似双宽
                else -> 1
            }
        }
        // The comparison is strict: 34 ASCII characters weigh 34 and get no hint, while 18 CJK
        // characters weigh 36 and do. The first wide line ends the scan.
        if (width > threshold) return true
    }
    return false
}
