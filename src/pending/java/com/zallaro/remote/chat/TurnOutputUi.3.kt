package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.zallaro.remote.rcp.RcpFileHistoryEntry
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimMiddleEllipsisText
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

// Draws one file-change row with its status, path, optional line counts and an
// optional chevron.

@Composable
internal fun FileChangeRow(
    entry: RcpFileHistoryEntry,
    selected: Boolean = false,
    showMetadata: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    // With metadata hidden, only "reported" entries get a marker ("?"). Every other kind shows a
    // blank marker.
    val marker = if (!showMetadata) {
        if (entry.kind == "reported") "?" else ""
    } else when (entry.kind) {
        "added" -> "A"
        "deleted" -> "D"
        else -> "M"
    }
    val color = if (!showMetadata) DimTheme.colors.mutedForeground else when (entry.kind) {
        "added" -> DimTheme.colors.success
        "deleted" -> DimTheme.colors.destructive
        else -> DimTheme.colors.warning
    }
    // Unlike the marker, this separates "modified" from unknown kinds. Any other kind reads as
    // reported, though its marker is "M".
    val statusText = when (entry.kind) {
        "added" -> "已新增"
        "modified" -> "已修改"
        "deleted" -> "已删除"
        else -> "已报告"
    }
    // Null counts are read out as 0 lines, even when the row shows "binary". The description is
    // built whether or not metadata is shown.
    val accessibilityText = localizeUiText("$statusText，${entry.path}，新增 ${entry.insertions ?: 0} 行，删除 ${entry.deletions ?: 0} 行")
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(if (selected) Modifier.background(DimTheme.colors.primary.copy(alpha = .08f)) else Modifier)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .semantics(mergeDescendants = false) { contentDescription = accessibilityText }
            .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DimText(marker, DimTheme.type.mono, color)
        Spacer(Modifier.width(DimTheme.spacing.sm))
        DimMiddleEllipsisText(entry.path, DimTheme.type.body, DimTheme.colors.foreground, Modifier.weight(1f))
        if (showMetadata) {
            // Both counts null renders "binary". If only one is null, only the other count is
            // shown.
            when {
                (entry.insertions == null && entry.deletions == null) -> DimText("binary", DimTheme.type.mono, DimTheme.colors.mutedForeground)
                else -> {
                    // Zero counts are skipped, so a 0/0 entry shows neither "binary" nor any
                    // numbers.
                    entry.insertions?.takeIf { it > 0 }?.let {
                        DimText("+$it", DimTheme.type.mono, DimTheme.colors.success)
                        Spacer(Modifier.width(DimTheme.spacing.xs))
                    }
                    entry.deletions?.takeIf { it > 0 }?.let {
                        DimText("-$it", DimTheme.type.mono, DimTheme.colors.destructive)
                    }
                }
            }
        }
        // The chevron appears only when the row is clickable, matching the clickable modifier.
        if (onClick != null) {
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimIcon(DimIcons.chevronRight, tint = DimTheme.colors.mutedForeground, size = 16.dp)
        }
    }
}
