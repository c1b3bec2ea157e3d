package com.zallaro.remote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.zallaro.remote.ui.icons.DimIcons
import org.commonmark.node.Node

@Composable
private fun BulletGlyph(
    markerWidth: Dp,
    style: MarkdownRenderStyle,
) {
    // A fixed marker width lines up the text of every item, and TopEnd keeps the dot next to it.
    Box(
        modifier = Modifier
            .width(markerWidth)
            .padding(
                top = style.bulletTopPadding,
                end = style.markerGap,
            )
            .semantics { },
        contentAlignment = Alignment.TopEnd,
    ) {
        Box(
            modifier = Modifier
                .size(style.bulletSize)
                .clip(CircleShape)
                .background(style.mutedForeground),
        )
    }
}

@Composable
private fun CheckboxGlyph(
    checked: Boolean,
    style: MarkdownRenderStyle,
) {
    // Top padding comes before size, so it shifts the glyph down without shrinking it below
    // checkboxSize.
    Box(
        modifier = Modifier
            .padding(top = style.checkboxTopPadding)
            .size(style.checkboxSize)
            .clip(style.smallShape)
            .background(if (checked) style.accent else Color.Transparent)
            .border(
                width = style.checkboxBorderWidth,
                color = if (checked) style.accent else style.border,
                shape = style.smallShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) DimIcon(
            icon = DimIcons.check,
            tint = style.accentForeground,
            iconSize = style.checkIconSize,
        )
    }
}

@Composable
private fun BlockQuoteBlock(
    node: Node,
    style: MarkdownRenderStyle,
) {
    // IntrinsicSize.Min sizes the row to its content's height, so the accent bar's fillMaxHeight
    // matches the quoted text instead of taking unbounded or zero height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(style.containerShape)
            .background(style.surfaceBody)
            .padding(style.containerPadding)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(style.accentBarWidth)
                .fillMaxHeight()
                .clip(style.smallShape)
                .background(style.accent),
        )
        // weight(1f) gives the quoted blocks all width left after the bar, and the start padding
        // keeps text off the bar.
        MarkdownBlocks(
            node,
            style,
            Modifier.weight(1f).padding(start = style.containerPadding),
            style.secondaryForeground,
        )
    }
}
