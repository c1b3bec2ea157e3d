package com.zallaro.remote.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zallaro.remote.rcp.RcpFileHistoryEntry
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimDialog
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

private enum class FileHistoryAction(
    val confirmTitle: String,
    val label: String,
) {
    Rewind("确认恢复本轮之前", "恢复"),
    Reapply("确认重新应用本轮", "再应用");

    fun confirmMessage(fileCount: Long): String = when (this) {
        Rewind -> "将把本轮涉及的 $fileCount 个文件恢复到本轮之前的状态。"
        Reapply -> "将重新应用本轮对 $fileCount 个文件的改动。"
    }
}

@Composable
fun TimelineTurnOutput(
    sessionId: String,
    output: RcpTurnOutput,
    actionPending: Boolean,
    onRewind: () -> Unit,
    onReapply: () -> Unit,
) {
    // State is keyed on runId, so expansion and any open confirmation reset when this slot shows a
    // different run instead of carrying over.
    var showAllArtifacts by remember(output.runId) { mutableStateOf(false) }
    var fileChangesExpanded by remember(output.runId) { mutableStateOf(false) }
    var confirmAction by remember(output.runId) { mutableStateOf<FileHistoryAction?>(null) }

    val previewFiles = output.preview?.files.orEmpty()
    val hasPreview = previewFiles.isNotEmpty()
    // Without a preview, fall back to the reported affected paths.
    val displayedFiles = previewFiles.takeIf { it.isNotEmpty() }
        ?: output.affectedPaths.map { reportedFile(it) }
    // Negative omitted counts are clamped to 0, and a missing truncation block counts as 0.
    val artifactsOmitted = output.truncation?.artifactsOmitted?.coerceAtLeast(0) ?: 0
    val affectedPathsOmitted = output.truncation?.affectedPathsOmitted?.coerceAtLeast(0) ?: 0
    // The omitted count must come from the same source as displayedFiles: preview truncation when
    // a preview exists, otherwise affected-path truncation.
    val filesOmitted = if (hasPreview) {
        output.truncation?.previewFilesOmitted?.coerceAtLeast(0) ?: 0
    } else {
        affectedPathsOmitted
    }
    val artifactCount = remoteTurnOutputTotalCount(output.artifacts.size, artifactsOmitted)
    val affectedPathCount = remoteTurnOutputTotalCount(output.affectedPaths.size, affectedPathsOmitted)
    val fileCount = if (hasPreview) {
        remoteTurnOutputTotalCount(previewFiles.size, filesOmitted)
    } else {
        affectedPathCount
    }
    // Only the exact status "undone" switches the offered action to Reapply; any other status, or
    // no undoState, offers Rewind.
    val nextAction = if (output.undoState?.status == "undone") {
        FileHistoryAction.Reapply
    } else {
        FileHistoryAction.Rewind
    }
    // Rewind is only offered when every previewed file was modified in place.
    val hasNonModified = previewFiles.any { it.kind != "modified" }
    // Rewind is shown only when a preview exists. Reapply is shown only when there are undo paths
    // to reapply.
    val showAction = when (nextAction) {
        FileHistoryAction.Rewind -> hasPreview
        FileHistoryAction.Reapply -> !output.undoState?.paths.isNullOrEmpty()
    }
    // Being shown and being enabled differ. A preview with added or deleted files shows a disabled
    // Rewind together with the explanation further down. Any pending action disables both.
    val actionEnabled = when (nextAction) {
        FileHistoryAction.Rewind -> hasPreview && !hasNonModified && !actionPending
        FileHistoryAction.Reapply -> !output.undoState?.paths.isNullOrEmpty() && !actionPending
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = DimTheme.spacing.xl, bottom = DimTheme.spacing.sm),
        verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.lg),
    ) {
        if (artifactCount > 0L) {
            Column(verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm)) {
                DimText("$artifactCount 个产物", DimTheme.type.body, DimTheme.colors.mutedForeground)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(DimTheme.shapes.md),
                ) {
                    // Only the first 3 artifacts are listed until expanded. The header count can
                    // be larger because it includes omitted artifacts that are never listed.
                    val visibleArtifacts = if (showAllArtifacts) output.artifacts else output.artifacts.take(3)
                    visibleArtifacts.forEach { artifact ->
                        ArtifactRow(sessionId, artifact)
                    }
                }
                // The toggle depends on the artifacts actually received, not on artifactCount, so
                // omitted artifacts alone never show it.
                if (output.artifacts.size > 3) {
                    DimButton(
                        if (showAllArtifacts) "收起" else "显示全部 ${output.artifacts.size} 个产物",
                        DimButtonVariant.Ghost,
                        onClick = { showAllArtifacts = !showAllArtifacts },
                    )
                }
                OmittedItemsNotice(artifactsOmitted, "个产物")
            }
        }
        if (fileCount > 0L) {
            Column(verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                            .clickable(role = Role.Button) { fileChangesExpanded = !fileChangesExpanded },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        DimIcon(
                            icon = if (fileChangesExpanded) DimIcons.arrowDown else DimIcons.chevronRight,
                            tint = DimTheme.colors.mutedForeground,
                            size = 16.dp,
                        )
                        Spacer(Modifier.width(DimTheme.spacing.xs))
                        DimText("本轮文件与恢复 · $fileCount", DimTheme.type.body, DimTheme.colors.mutedForeground)
                    }
                    // While an action is pending, a spinner takes the button's place, but only
                    // where a button would be shown.
                    if (actionPending && showAction) {
                        DimSpinner(size = 16.dp)
                    } else if (showAction) {
                        Box(
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .clickable(enabled = actionEnabled, role = Role.Button) {
                                    // Tapping only opens the confirmation dialog; onRewind and
                                    // onReapply run only from its confirm button.
                                    confirmAction = nextAction
                                }
                                .padding(horizontal = DimTheme.spacing.sm),
                            contentAlignment = Alignment.Center,
                        ) {
                            DimText(
                                nextAction.label,
                                DimTheme.type.label,
                                DimTheme.colors.mutedForeground.copy(alpha = if (actionEnabled) 1f else 0.4f),
                            )
                        }
                    }
                }
                if (fileChangesExpanded) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(DimTheme.shapes.md)
                            .border(1.dp, DimTheme.colors.border, DimTheme.shapes.md),
                    ) {
                        displayedFiles.forEachIndexed { index, entry ->
                            FileChangeRow(entry, locked = hasPreview)
                            // Dividers go between rows only, so none follows the last row.
                            if (index != displayedFiles.lastIndex) {
                                Divider()
                            }
                        }
                        OmittedItemsNotice(filesOmitted, "个文件")
                    }
                }
                if (hasNonModified && nextAction == FileHistoryAction.Rewind) {
                    DimText(
                        "本轮包含新增或删除文件，Remote 无法撤销整轮改动；请在电脑端处理。",
                        DimTheme.type.caption,
                        DimTheme.colors.mutedForeground,
                    )
                }
            }
        }
    }

    confirmAction?.let { action ->
        val confirmationFiles = if (action == FileHistoryAction.Rewind) {
            previewFiles
        } else {
            output.undoState?.paths.orEmpty().map { path ->
                RcpFileHistoryEntry(path = remoteWorkspacePath(path), kind = "redo")
            }
        }
        // Each action uses its own truncation field, so the dialog's total can differ from the
        // count in the collapsed header.
        val confirmationFilesOmitted = if (action == FileHistoryAction.Rewind) {
            output.truncation?.previewFilesOmitted?.coerceAtLeast(0) ?: 0
        } else {
            output.truncation?.undoPathsOmitted?.coerceAtLeast(0) ?: 0
        }
        // Dismissing the dialog clears confirmAction, which removes the dialog without calling
        // either callback.
        DimDialog({ confirmAction = null }) {
            DimText(action.confirmTitle, DimTheme.type.title, DimTheme.colors.foreground)
            Spacer(Modifier.height(DimTheme.spacing.sm))
            DimText(
                action.confirmMessage(remoteTurnOutputTotalCount(confirmationFiles.size, confirmationFilesOmitted)),
                DimTheme.type.body,
                DimTheme.colors.foreground,
            )
            Spacer(Modifier.height(DimTheme.spacing.md))
            // The height cap keeps a long file list scrolling inside the dialog, so the buttons
            // stay reachable.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .clip(DimTheme.shapes.md)
                    .border(1.dp, DimTheme.colors.border, DimTheme.shapes.md),
            ) {
                itemsIndexed(confirmationFiles) { index, entry ->
                    FileChangeRow(entry, locked = true)
                    if (index != confirmationFiles.lastIndex) {
                        Divider()
                    }
                }
            }
            // This makes clear that the action covers files beyond the listed ones.
            if (confirmationFilesOmitted > 0) {
                DimText(
                    "其余 $confirmationFilesOmitted 个未显示文件也包含在本次操作中。",
                    DimTheme.type.caption,
                    DimTheme.colors.mutedForeground,
                )
            }
            Spacer(Modifier.height(DimTheme.spacing.xl))
            Row(modifier = Modifier.fillMaxWidth()) {
                DimButton(
                    "取消",
                    DimButtonVariant.Ghost,
                    Modifier.weight(1f),
                    onClick = { confirmAction = null },
                )
                Spacer(Modifier.width(DimTheme.spacing.sm))
                // The dialog is closed before the callback runs. The callback is picked from the
                // captured action, so clearing the state first does not change which one is
                // invoked.
                DimButton(
                    action.label,
                    DimButtonVariant.Primary,
                    Modifier.weight(1f),
                    onClick = {
                        confirmAction = null
                        when (action) {
                            FileHistoryAction.Rewind -> onRewind()
                            FileHistoryAction.Reapply -> onReapply()
                        }
                    },
                )
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FileChangeRow(
    entry: RcpFileHistoryEntry,
    selected: Boolean = false,
    locked: Boolean,
    onToggle: (() -> Unit)? = null,
) {
    val borderColor = if (selected) DimTheme.colors.primary else DimTheme.colors.border
    val rowShape = DimTheme.shapes.md
    // The row is clickable only when onToggle is given. The highlight border is drawn only when
    // the row is selected.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(rowShape)
            .clickable(
                enabled = onToggle != null,
                role = Role.Checkbox,
                onClick = { onToggle?.invoke() },
            )
            .then(
                if (selected) {
                    Modifier.border(1.dp, borderColor, rowShape)
                } else {
                    Modifier
                },
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check or dot icon appears only for toggleable rows, so read-only rows start
            // directly with the kind label.
            if (onToggle != null) {
                DimIcon(
                    icon = if (selected) DimIcons.check else DimIcons.dot,
                    tint = if (selected) DimTheme.colors.primary else DimTheme.colors.mutedForeground,
                    contentDescription = if (selected) "已选中" else "未选中",
                    size = 18.dp
                )
                Spacer(Modifier.width(DimTheme.spacing.xs))
            }
            DimText(
                text = remoteFileKindLabel(entry.kind),
                style = DimTheme.type.label,
                color = DimTheme.colors.mutedForeground,
            )
            Spacer(Modifier.width(6.dp))
            // The path is one line, clipped rather than ellipsized, and basicMarquee scrolls it so
            // a long path can still be read. This marquee is why the function opts in to
            // ExperimentalFoundationApi.
            DimText(
                entry.path,
                DimTheme.type.bodyStrong,
                DimTheme.colors.foreground,
                Modifier
                    .weight(1f)
                    .basicMarquee(),
                overflow = TextOverflow.Clip,
                maxLines = 1,
            )
        }
        DiffStatsRow(entry)
        if (entry.diffTruncated) {
            DimText(
                text = "Diff 已截断",
                style = DimTheme.type.caption,
                color = DimTheme.colors.mutedForeground,
            )
        }
        // A null diff or one that is only whitespace shows no diff box at all.
        entry.diff
            ?.takeIf { it.isNotBlank() }
            ?.let { diff ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 180.dp)
                    .verticalScroll(rememberScrollState())
                    .clip(DimTheme.shapes.sm)
                    .border(width = 1.dp, color = DimTheme.colors.border, shape = DimTheme.shapes.sm)
                    .background(DimTheme.colors.background)
                    .padding(8.dp),
            ) {
                // Lines are colored by their first character. Header lines starting with "+++" or
                // "---" get the same colors as added or removed lines.
                diff.lineSequence().forEach { line ->
                    Text(
                        text = line,
                        color = when {
                            line.startsWith("+") -> DimTheme.colors.primary
                            line.startsWith("-") -> DimTheme.colors.foreground
                            else -> DimTheme.colors.mutedForeground
                        },
                        fontFamily = DimTheme.type.mono.fontFamily,
                        fontSize = DimTheme.type.mono.fontSize,
                        lineHeight = DimTheme.type.mono.lineHeight,
                        maxLines = 8,
                        overflow = TextOverflow.Clip,
                    )
                }
            }
            if (entry.diffTruncated) {
                DimText(
                    text = "Remote preview diff 已截断，完整内容请在电脑端查看。",
                    style = DimTheme.type.caption,
                    color = DimTheme.colors.mutedForeground,
                )
            }
        }
    }
}

@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(DimTheme.colors.border),
    )
}

@Composable
private fun EmptyHint(text: String) {
    DimText(text, DimTheme.type.body, DimTheme.colors.mutedForeground)
}

private fun reapplyEligible(entry: RcpFileHistoryEntry): Boolean =
    entry.kind == "modified" && entry.sizeBytes in 1..512 * 1024 && entry.diff?.isNotBlank() == true

/**
 * A path reported without a preview becomes a bare entry of kind "reported", normalized through
 * remoteWorkspacePath. It has no diff, so its row shows no diff box.
 */
private fun reportedFile(path: String): RcpFileHistoryEntry =
    RcpFileHistoryEntry(
        path = remoteWorkspacePath(path),
        kind = "reported",
    )
