/*
 * Groups the colors, text styles, spacing, shapes and code-highlight palette used for rendering
 * Markdown into one immutable value object. Its data-class equality and copy let callers compare
 * styles or derive variants from one.
 */
package com.zallaro.remote.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/**
 * The heading lookup needs a non-empty headings list; with none, lastIndex is -1 and coerceIn
 * throws. With six styles, level 0 maps to index 0, level 3 to index 2, and level 9 to index 5.
 */
internal data class MarkdownRenderStyle(
    val foreground: Color,
    val secondaryForeground: Color,
    val mutedForeground: Color,
    val link: Color,
    val inlineCodeBackground: Color,
    val body: TextStyle,
    val table: TextStyle,
    val tableHeader: TextStyle,
    val code: TextStyle,
    val codeLabel: TextStyle,
    val headings: List<TextStyle>,
    val blockGap: Dp,
    val containerGap: Dp,
    val headingBefore: List<Dp>,
    val headingAfter: Dp,
    val compactGap: Dp,
    val listItemGap: Dp,
    val nestedIndent: Dp,
    val markerGap: Dp,
    val markerMinWidth: Dp,
    val bulletTopPadding: Dp,
    val bulletSize: Dp,
    val checkboxTopPadding: Dp,
    val checkboxSize: Dp,
    val checkboxBorderWidth: Dp,
    val checkIconSize: Dp,
    val containerPadding: Dp,
    val containerShape: Shape,
    val smallShape: Shape,
    val surfaceBody: Color,
    val surfaceHeader: Color,
    val border: Color,
    val separator: Color,
    val accent: Color,
    val accentForeground: Color,
    val accentBarWidth: Dp,
    val borderWidth: Dp,
    val minTableColumnWidth: Dp,
    val maxTableColumnWidth: Dp,
    val copyControlHeight: Dp,
    val copyIconSize: Dp,
    val codeHighlight: CodeHighlightPalette
) {
    // Heading levels are 1-based; out-of-range levels clamp to the first or last style.
    fun heading(level: Int): TextStyle = headings[(level - 1).coerceIn(0, headings.lastIndex)]
}
