/*
 * Renders the output of one finished turn in the chat timeline, and separately offers a
 * full-screen diff viewer. TimelineTurnOutput takes an RcpTurnOutput and builds three things: an
 * artifact list, a collapsible list of changed files, and a Rewind or Reapply action. Truncation
 * counts from the host are added back into every total it shows. A chosen action is held in state
 * until the user confirms it in a dialog, and only then does it call onRewind or onReapply.
 * RemoteDiffViewer parses the diff text once, records where each hunk row sits on screen, and
 * hands those offsets to navigateToHunk so the up and down buttons can scroll between hunks.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallaro.remote.rcp.RcpFileHistoryEntry
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimDialog
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import kotlin.math.roundToInt

/**
 * Top-level timeline block for a turn. All derived values are recomputed from output on each
 * recomposition. Only the expansion flags and the pending confirmation are remembered.
 */
@Composable
fun TimelineTurnOutput(
    sessionId: String,
    output: RcpTurnOutput,
    actionPending: Boolean,
    onRewind: () -> Unit,
    onReapply: () -> Unit,
) {
    // These flags are keyed by runId, so output from a different run resets the expansion state
    // and drops any open confirmation rather than carrying them over.
    var showAllArtifacts by remember(output.runId) { mutableStateOf(false) }
    var fileChangesExpanded by remember(output.runId) { mutableStateOf(false) }
    var confirmAction by remember(output.runId) { mutableStateOf<FileHistoryAction?>(null) }

    val previewFiles = output.preview?.files.orEmpty()
    val hasPreview = previewFiles.isNotEmpty()
    // Without a preview, fall back to the reported affected paths.
    val displayedFiles = previewFiles.takeIf { it.isNotEmpty() }
        ?: output.affectedPaths.map { reportedFile(it) }
    // A missing truncation block or a missing field counts as zero, and a negative count from the
    // host is raised to zero before it is used in any total.
    val artifactsOmitted = output.truncation?.artifactsOmitted?.coerceAtLeast(0) ?: 0
    val affectedPathsOmitted = output.truncation?.affectedPathsOmitted?.coerceAtLeast(0) ?: 0
    // Which omitted count applies depends on which list displayedFiles holds: preview files when a
    // preview exists, otherwise affected paths. The heading count and the omitted notice therefore
    // describe the same list.
    val filesOmitted = if (hasPreview) {
        output.truncation?.previewFilesOmitted?.coerceAtLeast(0) ?: 0
    } else {
        affectedPathsOmitted
    }
    val artifactCount = remoteTurnOutputTotalCount(output.artifacts.size, artifactsOmitted)
    val affectedPathCount = remoteTurnOutputTotalCount(output.affectedPaths.size, affectedPathsOmitted)
    // With no preview, the file heading shows the affected-path total, which matches the reported
    // entries built by reportedFile.
    val fileCount = if (hasPreview) {
        remoteTurnOutputTotalCount(previewFiles.size, filesOmitted)
    } else {
        affectedPathCount
    }
    // Reapply is chosen only when undoState.status is exactly "undone". A null undoState, or any
    // other status, leaves Rewind as the next action.
    val nextAction = if (output.undoState?.status == "undone") {
        FileHistoryAction.Reapply
    } else {
        FileHistoryAction.Rewind
    }
    // Rewind is only offered when every previewed file was modified in place.
    val hasNonModified = previewFiles.any { it.kind != "modified" }
    // Visibility and enablement are separate. Rewind is visible whenever a preview exists, but it
    // can only be pressed when no previewed file has a kind other than "modified". Reapply depends
    // only on undoState having paths. Both are disabled while actionPending is true.
    val showAction = when (nextAction) {
        FileHistoryAction.Rewind -> hasPreview
        FileHistoryAction.Reapply -> !output.undoState?.paths.isNullOrEmpty()
    }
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
        // The section appears when loaded plus omitted artifacts exceed zero. If the list arrived
        // empty but some artifacts were omitted, only the heading and the omitted notice render.
        if (artifactCount > 0L) {
            Column(verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm)) {
                DimText("$artifactCount 个产物", DimTheme.type.body, DimTheme.colors.mutedForeground)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(DimTheme.shapes.md),
                ) {
                    // Collapsed, at most three loaded artifacts show. The expand button appears
                    // only with more than three loaded (for example five loaded shows three rows
                    // plus a button naming all five). Omitted artifacts never get rows.
                    val visibleArtifacts = if (showAllArtifacts) output.artifacts else output.artifacts.take(3)
                    visibleArtifacts.forEach { artifact ->
                        ArtifactRow(sessionId, artifact)
                    }
                }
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
        // The file section follows the same rule: a total of zero hides it, and only omitted files
        // still show it.
        if (fileCount > 0L) {
            Column(verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only this weighted part of the header toggles expansion. The action on the
                    // right has its own click target, so tapping Rewind does not expand or
                    // collapse the list.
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
                    // While an action is pending the spinner takes the action's slot, but only
                    // where the action would be shown at all. When showAction is false, nothing is
                    // drawn there.
                    if (actionPending && showAction) {
                        DimSpinner(size = 16.dp)
                    } else if (showAction) {
                        Box(
                            modifier = Modifier
                                .heightIn(min = 44.dp)
                                .clickable(enabled = actionEnabled, role = Role.Button) {
                                    // Tapping the action only opens the confirmation dialog. The
                                    // callbacks run from the dialog's confirm button.
                                    confirmAction = nextAction
                                }
                                .padding(horizontal = DimTheme.spacing.sm),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A disabled action stays visible but dimmed to 40% alpha, so the user
                            // can still see that it exists.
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
                        // A divider is drawn between rows but not after the last one, so the
                        // border of the clipped box closes the list cleanly.
                        displayedFiles.forEachIndexed { index, entry ->
                            TimelineFileChangeRow(entry, locked = hasPreview)
                            if (index != displayedFiles.lastIndex) {
                                TimelineDivider()
                            }
                        }
                        OmittedItemsNotice(filesOmitted, "个文件")
                    }
                }
                // This caption explains why Rewind is disabled. It appears only in the Rewind case
                // with added, deleted or other non-modified files, and never when the next action
                // is Reapply.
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

    // The dialog is composed outside the Column. It stays on screen exactly as long as
    // confirmAction is non-null.
    confirmAction?.let { action ->
        val confirmationFiles = if (action == FileHistoryAction.Rewind) {
            previewFiles
        } else {
            // For Reapply, the undo paths become synthetic entries with kind "redo".
            // remoteFileKindLabel has no case for that kind, so their label shows "redo" as sent.
            output.undoState?.paths.orEmpty().map { path ->
                RcpFileHistoryEntry(path = remoteWorkspacePath(path), kind = "redo")
            }
        }
        // Each action uses its own omitted count: previewFilesOmitted for Rewind and
        // undoPathsOmitted for Reapply. The total in the message therefore matches the list below
        // it.
        val confirmationFilesOmitted = if (action == FileHistoryAction.Rewind) {
            output.truncation?.previewFilesOmitted?.coerceAtLeast(0) ?: 0
        } else {
            output.truncation?.undoPathsOmitted?.coerceAtLeast(0) ?: 0
        }
        // Dismissing the dialog any other way clears confirmAction without calling either
        // callback.
        DimDialog({ confirmAction = null }) {
            DimText(action.confirmTitle, DimTheme.type.title, DimTheme.colors.foreground)
            Spacer(Modifier.height(DimTheme.spacing.sm))
            DimText(
                action.confirmMessage(remoteTurnOutputTotalCount(confirmationFiles.size, confirmationFilesOmitted)),
                DimTheme.type.body,
                DimTheme.colors.foreground,
            )
            Spacer(Modifier.height(DimTheme.spacing.md))
            // A lazy list capped at 240dp keeps a long confirmation list from pushing the buttons
            // off screen. Rows are always locked here.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .clip(DimTheme.shapes.md)
                    .border(1.dp, DimTheme.colors.border, DimTheme.shapes.md),
            ) {
                itemsIndexed(confirmationFiles) { index, entry ->
                    TimelineFileChangeRow(entry, locked = true)
                    if (index != confirmationFiles.lastIndex) {
                        TimelineDivider()
                    }
                }
            }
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
                // Confirm clears confirmAction before calling the callback, so the dialog closes
                // even if the callback triggers a recomposition or throws.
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

/**
 * Shows one file entry: a kind label, the path, line stats and an optional inline diff preview. It
 * becomes a clickable checkbox only when onToggle is given, and gets a primary border only when
 * selected.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TimelineFileChangeRow(
    entry: RcpFileHistoryEntry,
    selected: Boolean = false,
    locked: Boolean,
    onToggle: (() -> Unit)? = null,
) {
    val borderColor = if (selected) DimTheme.colors.primary else DimTheme.colors.border
    val rowShape = DimTheme.shapes.md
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
            // The check or dot icon appears only in toggle mode. Plain rows start directly with
            // the kind label.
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
            // Long paths stay on one line and scroll as a marquee inside the weighted space
            // instead of being cut with an ellipsis.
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
        // A null or whitespace-only diff draws no preview box. The truncation caption above can
        // still appear on its own.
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
                // Each line is coloured by its first character alone, so "+++" and "---" header
                // lines get the same colours as added and removed lines. Each line wraps to at
                // most eight lines.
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
            // When a preview is shown for a truncated diff, a second, longer caption below it
            // points to the desktop for the full content.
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

/**
 * A 1dp full-width rule in the border colour, used between file rows.
 */
@Composable
private fun TimelineDivider() {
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
 * Wraps a bare affected path as an entry with kind "reported", which remoteFileKindLabel gives its
 * own label. The path is normalised through remoteWorkspacePath.
 */
private fun reportedFile(path: String): RcpFileHistoryEntry =
    RcpFileHistoryEntry(
        path = remoteWorkspacePath(path),
        kind = "reported",
    )

// A scrollable, hunk-navigable diff view with a line-wrap toggle.
@Composable
internal fun RemoteDiffViewer(
    content: String,
    horizontalScroll: ScrollState,
    verticalScroll: ScrollState,
    modifier: Modifier = Modifier,
) {
    // The diff is parsed once per content string, not on every recomposition.
    val document = remember(content) { remoteDiffDocument(content) }
    var wrapsLines by remember(content) { mutableStateOf(false) }
    // The State object itself is kept so navigateToHunk can write the selected index. The
    // delegated var below reads and writes the same value.
    val selectedHunkIndexState = remember(content) { mutableStateOf(0) }
    var selectedHunkIndex by selectedHunkIndexState
    // Offsets are re-measured whenever wrapping changes the layout.
    val hunkOffsets = remember(content, wrapsLines) { mutableStateMapOf<Int, Int>() }
    val coroutineScope = rememberCoroutineScope()
    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = DimTheme.colors.surfaceAlt)
                .padding(horizontal = DimTheme.spacing.md, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The counter is 1-based: with index 0 of five hunks it reads "1 / 5". Without hunks,
            // a spacer keeps the wrap toggle pushed to the right.
            if (document.hunkLineIds.isNotEmpty()) {
                DimText(
                    text = "区块 ${selectedHunkIndex + 1} / ${document.hunkLineIds.size}",
                    style = DimTheme.type.caption,
                    color = DimTheme.colors.mutedForeground,
                )
                Spacer(Modifier.weight(1f))
                // The enabled checks keep any requested index between 0 and size - 1. The first
                // hunk disables "up" and the last disables "down".
                DimIconButton(
                    icon = DimIcons.arrowUp,
                    contentDescription = localizeUiText("上一个区块"),
                    size = 48.dp,
                    iconSize = 16.dp,
                    enabled = selectedHunkIndex > 0,
                    onClick = { navigateToHunk(selectedHunkIndex - 1, document, selectedHunkIndexState, hunkOffsets, verticalScroll, coroutineScope) },
                )
                DimIconButton(
                    icon = DimIcons.arrowDown,
                    contentDescription = localizeUiText("下一个区块"),
                    size = 48.dp,
                    iconSize = 16.dp,
                    enabled = selectedHunkIndex < document.hunkLineIds.size - 1,
                    onClick = { navigateToHunk(selectedHunkIndex + 1, document, selectedHunkIndexState, hunkOffsets, verticalScroll, coroutineScope) },
                )
            } else {
                Spacer(Modifier.weight(1f))
            }
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button) { wrapsLines = !wrapsLines }
                    .padding(horizontal = DimTheme.spacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                DimText(
                    text = "自动换行",
                    style = DimTheme.type.caption,
                    color = DimTheme.colors.foreground.copy(alpha = if (wrapsLines) 1f else 0.6f),
                )
            }
        }
        // In wrap mode horizontal scrolling is left out, so lines get a bounded width and wrap.
        // Otherwise horizontalScroll gives each row unbounded width and long lines stay on one
        // line.
        Column(
            modifier = (
                if (wrapsLines) {
                    Modifier.fillMaxSize().verticalScroll(verticalScroll)
                } else {
                    Modifier.fillMaxSize().verticalScroll(verticalScroll).horizontalScroll(horizontalScroll)
                }
                ).padding(vertical = DimTheme.spacing.xs),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each kind sets its own accent bar, text colour and row tint. Context lines get
            // transparent accent and background, so only the text shows.
            document.lines.forEach { line ->
                val accentColor = when (line.kind) {
                    RemoteDiffLineKind.Addition -> DimTheme.colors.success
                    RemoteDiffLineKind.Deletion -> DimTheme.colors.destructive
                    RemoteDiffLineKind.Hunk, RemoteDiffLineKind.FileHeader -> DimTheme.colors.tertiaryForeground
                    RemoteDiffLineKind.Context -> Color.Transparent
                }
                val textColor = when (line.kind) {
                    RemoteDiffLineKind.FileHeader -> DimTheme.colors.mutedForeground
                    else -> DimTheme.colors.foreground
                }
                val rowBackground = when (line.kind) {
                    RemoteDiffLineKind.Addition -> DimTheme.colors.success.copy(alpha = 0.07f)
                    RemoteDiffLineKind.Deletion -> DimTheme.colors.destructive.copy(alpha = 0.07f)
                    RemoteDiffLineKind.Hunk -> DimTheme.colors.surfaceAlt
                    RemoteDiffLineKind.FileHeader -> DimTheme.colors.surfaceAlt.copy(alpha = 0.55f)
                    RemoteDiffLineKind.Context -> Color.Transparent
                }
                // Intrinsic minimum height lets the 3dp accent bar use fillMaxHeight and match the
                // text height, including wrapped lines.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min)
                        .background(color = rowBackground)
                        .then(
                            if (line.kind == RemoteDiffLineKind.Hunk) {
                                // Only hunk rows record their y position. It is measured relative
                                // to the scrolling Column and stored under the line's id for
                                // navigation to read.
                                Modifier.onGloballyPositioned { coordinates -> hunkOffsets[line.id] = coordinates.positionInParent().y.roundToInt() }
                            } else {
                                Modifier
                            },
                        ),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    DiffLineNumber(value = line.oldLineNumber)
                    DiffLineNumber(value = line.newLineNumber)
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .fillMaxHeight()
                            .background(color = accentColor),
                    )
                    // An empty line is drawn as a space so it keeps one line of height and its row
                    // does not collapse.
                    DimText(
                        text = line.text.ifEmpty { " " },
                        style = DimTheme.type.mono,
                        color = textColor,
                        modifier = Modifier
                            .then(if (wrapsLines) Modifier.weight(1f) else Modifier)
                            .padding(horizontal = DimTheme.spacing.sm, vertical = 2.dp),
                    )
                }
            }
        }
    }
}

/** The change kind as the file list names it; an unknown kind shows as sent. */
internal fun remoteFileKindLabel(kind: String): String = when (kind) {
    "added", "created" -> "新增"
    "modified" -> "修改"
    "deleted", "removed" -> "删除"
    "renamed" -> "重命名"
    "reported" -> "变更"
    else -> kind
}

/** Added and removed line counts of a file, when the host reported them. */
@Composable
private fun DiffStatsRow(entry: RcpFileHistoryEntry) {
    // Nothing renders when both counts are missing. If only one is present, only that one is
    // shown.
    if (entry.insertions == null && entry.deletions == null) return
    Row(horizontalArrangement = Arrangement.spacedBy(DimTheme.spacing.xs)) {
        entry.insertions?.let { DimText("+$it", DimTheme.type.caption, DimTheme.colors.success) }
        entry.deletions?.let { DimText("-$it", DimTheme.type.caption, DimTheme.colors.destructive) }
    }
}
