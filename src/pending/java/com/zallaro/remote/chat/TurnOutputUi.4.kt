package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

// Draws the summary bar for a turn's file changes: file count, added and removed
// line totals and a review action. The accessibility description also reports
// how many files are shown and how many are left out.
@Composable
internal fun ChangeSummaryBar(
    output: RcpTurnOutput,
    actionPending: Boolean,
    onReview: () -> Unit,
) {
    val files = output.preview?.files.orEmpty()
    val truncation = output.truncation
    // A missing truncation record or a negative omitted count counts as zero, so the omitted
    // figure never goes below zero.
    val affectedPathsOmitted = truncation?.affectedPathsOmitted?.coerceAtLeast(0) ?: 0
    val previewFilesOmitted = truncation?.previewFilesOmitted?.coerceAtLeast(0) ?: 0
    val hasPreviewFiles = files.isNotEmpty()
    val count = remoteTurnOutputFileCount(output)
    // Draws nothing at all when the count is zero, even if preview files are present.
    if (count == 0L) return
    // This can be smaller than count when the preview leaves files out.
    val shown = files.size
    // Totals cover only the preview files. A null insertion or deletion count adds zero, so one
    // shown file with 3 insertions and null deletions reads "+3" with no minus figure.
    val additions = files.sumOf { it.insertions ?: 0 }
    val removals = files.sumOf { it.deletions ?: 0 }
    val omitted = remoteChangeSummaryOmitted(hasPreviewFiles, affectedPathsOmitted, previewFilesOmitted)
    val interactionDescription = localizeUiText(
        "查看 $count 个文件改动，已显示 $shown 个，新增 $additions 行，删除 $removals 行，还有 $omitted 个文件未显示"
    )
    // The clickable box is 44dp tall while the visible pill is 32dp, so taps just outside the
    // drawn surface still register.
    val chipModifier = Modifier
        .height(44.dp)
        .clip(DimTheme.shapes.full)
        .semantics(mergeDescendants = false) { contentDescription = interactionDescription }
        .testTag("change-summary-chip")
        .let { modifier ->
            // Only clickable when there are preview files to review.
            if (hasPreviewFiles) modifier.clickable(
                enabled = !actionPending, role = Role.Button,
                onClickLabel = localizeUiText("查看改动"),
                onClick = onReview,
            ) else modifier
        }
    Box(
        modifier = chipModifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            modifier = Modifier
                .height(32.dp)
                .clip(DimTheme.shapes.full)
                .background(DimTheme.colors.surfaceAlt)
                .padding(horizontal = DimTheme.spacing.sm)
                .testTag("change-summary-chip-surface"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DimIcon(
                DimIcons.fileText, tint = DimTheme.colors.mutedForeground,
                size = 18.dp
            )
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimText(
                "$count ${localizeUiText("个文件改动")}", DimTheme.type.caption,
                DimTheme.colors.foreground, maxLines = 1
            )
            // Zero totals are hidden rather than shown as "+0" or "-0".
            if (additions > 0) {
                Spacer(Modifier.width(DimTheme.spacing.sm))
                DimText("+$additions", DimTheme.type.mono, DimTheme.colors.success, maxLines = 1)
            }
            if (removals > 0) {
                Spacer(Modifier.width(DimTheme.spacing.sm))
                DimText("-$removals", DimTheme.type.mono, DimTheme.colors.destructive, maxLines = 1)
            }
            // The spinner shows while clicks are disabled for a pending action.
            if (actionPending) {
                Spacer(Modifier.width(DimTheme.spacing.sm))
                DimSpinner(size = 12.dp)
            }
        }
    }
}
