/*
 * Renders one tool invocation as a row with a rounded background: the status picks an icon and its
 * color, followed by the tool name and, when present, a detail. Name and detail are each kept to
 * one line.
 */
package com.zallaro.remote.ui.components.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

/** Row showing a tool's status icon, its name and an optional detail. */
@Composable
fun ToolStatusRow(
    status: ToolStatus,
    name: String,
    detail: String,
    modifier: Modifier = Modifier,
) {
    val c = DimTheme.colors
    // Each status maps to a fixed icon and theme color pair; the when is exhaustive over
    // ToolStatus, so a new status value must be added here.
    val (icon, tint) = when (status) {
        ToolStatus.STARTED -> DimIcons.wrench to c.primary
        ToolStatus.COMPLETED -> DimIcons.check to c.success
        ToolStatus.FAILED -> DimIcons.x to c.destructive
    }
    Row(
        modifier
            .fillMaxWidth()
            .clip(DimTheme.shapes.md)
            .background(c.surfaceAlt)
            .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DimIcon(icon, tint, size = 14.dp)
        Spacer(Modifier.width(DimTheme.spacing.sm))
        DimText(name, DimTheme.type.label, c.foreground, maxLines = 1)
        // A blank or whitespace-only detail skips both the spacer and the text, so the name ends
        // the row.
        if (detail.isNotBlank()) {
            Spacer(Modifier.width(DimTheme.spacing.sm))
            // The detail fills the width left after the icon and name, and ends in an ellipsis
            // when it does not fit.
            DimText(
                detail,
                DimTheme.type.mono,
                c.mutedForeground,
                Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
