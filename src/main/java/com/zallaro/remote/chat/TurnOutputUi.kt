/*
 * Renders a chat turn's file output for the remote client and prepares diff text for display.
 * Counting helpers combine visible preview files or affected paths with omitted counts from the
 * turn's truncation data. ChangeSummaryBar uses those counts to draw a chip whose tap calls the
 * caller's onReview. FileHistoryReviewDialog keeps its selection, search, diff and retry state
 * keyed by the turn's anchor message, fetches a file's diff through the caller's suspend loader,
 * caps it with remoteDiffDisplayResult and passes the text to RemoteDiffViewer. remoteDiffDocument
 * turns unified diff text into numbered lines plus hunk start indices, and navigateToHunk uses
 * those indices with measured row offsets to scroll.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zallaro.remote.rcp.RcpFileHistoryEntry
import com.zallaro.remote.rcp.RcpTurnArtifact
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimMiddleEllipsisText
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.SyncDimDialogSystemBars
import com.zallaro.remote.ui.components.chat.RcpFileCard
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Same string that ChangeSummaryBar passes to testTag on its outer chip, so tests can find the
 * chip by this name.
 */
const val CHANGE_SUMMARY_CHIP_TAG = "change-summary-chip"

private const val COLLAPSED_ARTIFACT_COUNT = 3

/**
 * Display cap for a diff in UTF-8 bytes, 64 * 1024 = 65536; remoteDiffDisplayResult compares
 * against the same number written as a literal.
 */
const val REMOTE_DIFF_DISPLAY_MAX_UTF8_BYTES = 64 * 1024

/**
 * Notice text appended after a cut diff; remoteDiffDisplayResult appends an identical literal.
 */
private const val REMOTE_DIFF_TRUNCATED_NOTICE =
    "\n\n… 差异过大，已截断显示"

/**
 * Matches a unified diff hunk header at the start of a line. Groups 1 and 3 are the old and new
 * start lines, and groups 2 and 4 are the optional counts, which are empty strings when absent, as
 * in "@@ -5 +5 @@".
 */
private val REMOTE_DIFF_HUNK_REGEX =
    Regex("^@@ -(\\d+)(?:,(\\d+))? \\+(\\d+)(?:,(\\d+))? @@")

/**
 * Picks which omitted count to report: when preview files exist the preview's omitted count
 * applies, otherwise the affected-path count; negatives become 0. Example: hasPreview true,
 * affected 9, preview 2 gives 2; hasPreview false, affected -1 gives 0.
 */
fun remoteChangeSummaryOmitted(hasPreview: Boolean, affectedPathsOmitted: Int, previewFilesOmitted: Int): Int =
    if (hasPreview) previewFilesOmitted.coerceAtLeast(0) else affectedPathsOmitted.coerceAtLeast(0)

/**
 * Returns the path unchanged only if it is relative. A leading "/" or a drive prefix such as "C:\"
 * or "C:/" fails the require with IllegalArgumentException, so callers get an exception instead of
 * a host path.
 */
internal fun remoteWorkspacePath(path: String): String {
    require(
        !path.startsWith("/") && !Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(path)
    ) { "Host-local absolute paths must not reach the Remote client" }
    return path
}

/**
 * Counts a turn's changed files from the same source the summary shows. When any preview file
 * exists, the count is the preview files plus the preview's omitted count; otherwise it is the
 * affected paths plus their omitted count. Example: 3 preview files with previewFilesOmitted 4
 * give 7, even if affectedPaths lists 10.
 */
fun remoteTurnOutputFileCount(output: RcpTurnOutput): Long {
    val files = output.preview?.files.orEmpty()
    val affectedOmitted = output.truncation?.affectedPathsOmitted?.coerceAtLeast(0) ?: 0
    val previewOmitted = output.truncation?.previewFilesOmitted?.coerceAtLeast(0) ?: 0
    return if (files.isNotEmpty()) {
        remoteTurnOutputTotalCount(files.size, previewOmitted)
    } else {
        remoteTurnOutputTotalCount(output.affectedPaths.size, affectedOmitted)
    }
}

/**
 * Builds an entry tagged "reported" for a bare path. The path goes through remoteWorkspacePath
 * first, so an absolute path throws instead of producing an entry.
 */
private fun reportedFile(path: String): RcpFileHistoryEntry =
    RcpFileHistoryEntry(remoteWorkspacePath(path), "reported")

/**
 * Adds visible and omitted counts as Long, so a large omitted value cannot overflow Int; a null or
 * negative omitted count adds nothing. Example: (2, null) gives 2 and (2, -3) gives 2.
 */
fun remoteTurnOutputTotalCount(visible: Int, omitted: Int?): Long =
    visible.toLong() + (omitted ?: 0).coerceAtLeast(0)

// Draws a single turn artifact: a file card when its file is present,
// otherwise a muted row marking the artifact as unavailable.
@Composable
internal fun ArtifactRow(sessionId: String, artifact: RcpTurnArtifact) {
    val file = artifact.file
    if (file != null) {
        // The card shows the artifact's own name, with media type, size and version taken from the
        // attached file.
        RcpFileCard(
            sessionId,
            file.fileId,
            artifact.name,
            file.mediaType,
            file.size,
            file.version,
            false,
            modifier = Modifier
                .fillMaxWidth()
                .padding(DimTheme.spacing.xs),
        )
    } else {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DimIcon(DimIcons.file, DimTheme.colors.mutedForeground, size = 18.dp)
            Spacer(Modifier.width(DimTheme.spacing.sm))
            // Weight 1f gives the name the remaining width to middle-ellipsize in, keeping the
            // trailing label on screen.
            DimMiddleEllipsisText(
                artifact.name,
                DimTheme.type.body,
                DimTheme.colors.mutedForeground,
                Modifier.weight(1f),
            )
            DimText("不可用", DimTheme.type.caption, DimTheme.colors.tertiaryForeground)
        }
    }
}

// Draws one file-change row with its status, path, optional line counts and an
// optional chevron.

@Composable
internal fun FileChangeRow(
    entry: RcpFileHistoryEntry,
    selected: Boolean = false,
    showMetadata: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    // Without metadata, only "reported" entries get a "?" marker and all others get none. With
    // metadata, every kind other than added or deleted, including "reported", shows "M".
    val marker = if (!showMetadata) {
        if (entry.kind == "reported") "?" else ""
    } else when (entry.kind) {
        "added" -> "A"
        "deleted" -> "D"
        else -> "M"
    }
    // Color is muted whenever metadata is hidden, whatever the kind.
    val color = if (!showMetadata) DimTheme.colors.mutedForeground else when (entry.kind) {
        "added" -> DimTheme.colors.success
        "deleted" -> DimTheme.colors.destructive
        else -> DimTheme.colors.warning
    }
    // Unlike the marker, the spoken status tells "modified" apart and falls back to the reported
    // label for any other kind.
    val statusText = when (entry.kind) {
        "added" -> "已新增"
        "modified" -> "已修改"
        "deleted" -> "已删除"
        else -> "已报告"
    }
    // Missing line counts are spoken as 0, so a binary file reads as zero lines added and removed.
    val accessibilityText = localizeUiText("$statusText，${entry.path}，新增 ${entry.insertions ?: 0} 行，删除 ${entry.deletions ?: 0} 行")
    // Order matters here: the highlight and click area cover the whole row before padding is
    // applied, and the row keeps a 48dp minimum height. The highlight is added only when selected,
    // and the click handler only when onClick is set.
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
            // Both counts null is treated as a binary file. Otherwise a count that is 0 or null is
            // simply left out, so a row with 0 and 0 shows no numbers.
            when {
                (entry.insertions == null && entry.deletions == null) -> DimText("binary", DimTheme.type.mono, DimTheme.colors.mutedForeground)
                else -> {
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
        // The chevron appears only on clickable rows.
        if (onClick != null) {
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimIcon(DimIcons.chevronRight, tint = DimTheme.colors.mutedForeground, size = 16.dp)
        }
    }
}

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
    val affectedPathsOmitted = truncation?.affectedPathsOmitted?.coerceAtLeast(0) ?: 0
    val previewFilesOmitted = truncation?.previewFilesOmitted?.coerceAtLeast(0) ?: 0
    val hasPreviewFiles = files.isNotEmpty()
    val count = remoteTurnOutputFileCount(output)
    // Nothing is drawn when the total file count, omitted counts included, is zero.
    if (count == 0L) return
    val shown = files.size
    // Line totals come only from preview files. When the count comes from affected paths alone,
    // both totals are 0 and the +/- labels are hidden.
    val additions = files.sumOf { it.insertions ?: 0 }
    val removals = files.sumOf { it.deletions ?: 0 }
    // Example: 2 preview files, previewFilesOmitted 5 and affectedPathsOmitted 8 give a count of 7
    // and an omitted value of 5.
    val omitted = remoteChangeSummaryOmitted(hasPreviewFiles, affectedPathsOmitted, previewFilesOmitted)
    val interactionDescription = localizeUiText(
        "查看 $count 个文件改动，已显示 $shown 个，新增 $additions 行，删除 $removals 行，还有 $omitted 个文件未显示"
    )
    // The 44dp outer box is the touch and semantics target, while the 32dp inner row is the
    // visible pill. Taps are ignored while actionPending is true.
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
            if (additions > 0) {
                Spacer(Modifier.width(DimTheme.spacing.sm))
                DimText("+$additions", DimTheme.type.mono, DimTheme.colors.success, maxLines = 1)
            }
            if (removals > 0) {
                Spacer(Modifier.width(DimTheme.spacing.sm))
                DimText("-$removals", DimTheme.type.mono, DimTheme.colors.destructive, maxLines = 1)
            }
            // A small spinner inside the chip marks the pending action.
            if (actionPending) {
                Spacer(Modifier.width(DimTheme.spacing.sm))
                DimSpinner(size = 12.dp)
            }
        }
    }
}

/**
 * Full-screen dialog with two views: a searchable list of the turn's preview files and, once one
 * is tapped, that file's diff. Choosing a file runs onLoadDiff with its path. The result is capped
 * for display and shown with a warning bar when cut, while a thrown error shows a retry button.
 * The footer total uses only the preview's omitted count, not affected paths.
 */
@Composable
fun FileHistoryReviewDialog(
    output: RcpTurnOutput,
    onLoadDiff: suspend (String) -> String,
    onDismiss: () -> Unit,
) {
    val files = output.preview?.files.orEmpty()
    val filesOmitted = output.truncation?.previewFilesOmitted?.coerceAtLeast(0) ?: 0
    val totalFileCount = remoteTurnOutputTotalCount(files.size, filesOmitted)

    // Keyed by anchorMessageId, so selection, query, diff and error state all reset when the
    // dialog shows a different turn, but survive recompositions for the same one.
    var selectedFile by remember(output.anchorMessageId) { mutableStateOf<RcpFileHistoryEntry?>(null) }
    var searchText by remember(output.anchorMessageId) { mutableStateOf("") }
    var diff by remember(output.anchorMessageId) { mutableStateOf<String?>(null) }
    var loading by remember(output.anchorMessageId) { mutableStateOf(false) }
    var loadFailed by remember(output.anchorMessageId) { mutableStateOf(false) }
    // Bumped by the retry button; because it is a LaunchedEffect key, each increment restarts the
    // load for the same file.
    var retryGeneration by remember(output.anchorMessageId) { mutableStateOf(0) }
    // These scroll positions are not keyed; instead the load effect resets them to 0 at the start
    // of each load.
    val diffHorizontalScroll = rememberScrollState()
    val diffVerticalScroll = rememberScrollState()

    // Recomputed only when files or the query change. A blank or whitespace-only query keeps every
    // file; otherwise the path or its last segment must contain the trimmed query, ignoring case.
    val filteredFiles = remember(files, searchText) {
        val query = searchText.trim()
        if (query.isEmpty()) {
            files
        } else {
            files.filter { entry ->
                entry.path.contains(query, ignoreCase = true) ||
                    entry.path.substringAfterLast('/').contains(query, ignoreCase = true)
            }
        }
    }

    // Reloads the diff whenever the selected file, the revision or the retry count changes.
    LaunchedEffect(selectedFile?.path, output.revision, retryGeneration) {
        // With no file selected the effect ends at once, which is also what happens after the back
        // button clears the selection.
        val path = selectedFile?.path ?: return@LaunchedEffect
        // Scrolling to the top before loading keeps a new diff from opening at the previous file's
        // offset.
        diffHorizontalScroll.scrollTo(0)
        diffVerticalScroll.scrollTo(0)
        loading = true
        loadFailed = false
        // A key change cancels this coroutine mid-load. Rethrowing CancellationException lets it
        // end without showing a failure, while any other throwable clears the diff and sets
        // loadFailed. The finally block clears loading in every case, and a restarted effect sets
        // it again.
        try {
            diff = onLoadDiff(path)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            diff = null
            loadFailed = true
        } finally {
            loading = false
        }
    }

    // usePlatformDefaultWidth false lets the content fill the screen, and the status and
    // navigation bar padding below keeps it clear of the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        SyncDimDialogSystemBars()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(DimTheme.colors.background)
                .statusBarsPadding()
                .navigationBarsPadding()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back arrow appears only in the diff view; clearing the selection returns to
                // the list.
                if (selectedFile != null) {
                    DimIconButton(
                        icon = DimIcons.arrowLeft,
                        contentDescription = "返回文件列表",
                        onClick = { selectedFile = null },
                    )
                }
                // The title shows the part of the path after the last "/" in the diff view, or the
                // default heading in the list view.
                DimText(
                    text = selectedFile?.path?.substringAfterLast('/') ?: "查看改动",
                    style = DimTheme.type.title,
                    color = DimTheme.colors.foreground,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                DimIconButton(
                    icon = DimIcons.x,
                    contentDescription = "关闭",
                    onClick = onDismiss,
                )
            }

            // A null selection shows the list; otherwise the diff view for the selected file is
            // shown.
            if (selectedFile == null) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    item {
                        BasicTextField(
                            value = searchText,
                            onValueChange = { searchText = it },
                            singleLine = true,
                            textStyle = DimTheme.type.body,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(DimTheme.spacing.md),
                        )
                    }
                    // Tapping an entry selects it, which changes the LaunchedEffect key and starts
                    // loading its diff.
                    items(filteredFiles) { entry ->
                        DimMiddleEllipsisText(
                            text = entry.path,
                            style = DimTheme.type.body,
                            color = DimTheme.colors.foreground,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedFile = entry }
                                .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
                        )
                    }
                    // The footer compares all preview files with the total, not the filtered
                    // count. Example: 20 files with 5 omitted show "20 / 25"; with nothing omitted
                    // the footer is hidden.
                    if (filesOmitted > 0) {
                        item {
                            DimText(
                                text = "${files.size} / $totalFileCount",
                                style = DimTheme.type.caption,
                                color = DimTheme.colors.mutedForeground,
                                modifier = Modifier.padding(DimTheme.spacing.md),
                            )
                        }
                    }
                }
            } else {
                // selectedFile is a delegated state property, so the null check above cannot
                // smart-cast it; requireNotNull reads it again as non-null.
                val file = requireNotNull(selectedFile)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(DimTheme.colors.surfaceAlt)
                            .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
                        horizontalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        DimIcon(
                            icon = DimIcons.fileText,
                            tint = DimTheme.colors.mutedForeground,
                            size = 16.dp,
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            DimMiddleEllipsisText(
                                text = file.path,
                                style = DimTheme.type.caption,
                                color = DimTheme.colors.mutedForeground,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm)) {
                                // Here any kind other than added or deleted, including "reported",
                                // gets the modified label, unlike FileChangeRow's status text.
                                val kindLabel = when (file.kind) {
                                    "added" -> "已新增"
                                    "deleted" -> "已删除"
                                    else -> "已修改"
                                }
                                val kindColor = when (file.kind) {
                                    "added" -> DimTheme.colors.success
                                    "deleted" -> DimTheme.colors.destructive
                                    else -> DimTheme.colors.warning
                                }
                                DimText(
                                    text = kindLabel,
                                    style = DimTheme.type.caption,
                                    color = kindColor,
                                )
                                file.insertions?.takeIf { it > 0 }?.let { insertions ->
                                    DimText(
                                        text = "+$insertions",
                                        style = DimTheme.type.mono,
                                        color = DimTheme.colors.success,
                                    )
                                }
                                file.deletions?.takeIf { it > 0 }?.let { deletions ->
                                    DimText(
                                        text = "-$deletions",
                                        style = DimTheme.type.mono,
                                        color = DimTheme.colors.destructive,
                                    )
                                }
                            }
                        }
                    }
                    Divider()
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(DimTheme.colors.surface)
                    ) {
                        // Branch order sets precedence: a running load shows the spinner even if a
                        // diff from an earlier load is still stored, and a failure hides any
                        // stored diff.
                        when {
                            loading -> {
                                DimSpinner(
                                    modifier = Modifier.align(Alignment.Center),
                                    size = 20.dp,
                                )
                            }
                            loadFailed -> {
                                Column(
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .padding(DimTheme.spacing.md),
                                    verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm),
                                ) {
                                    DimText(
                                        text = "差异加载失败",
                                        style = DimTheme.type.body,
                                        color = DimTheme.colors.destructive,
                                    )
                                    DimButton(
                                        text = "重试",
                                        variant = DimButtonVariant.Ghost,
                                        onClick = { retryGeneration += 1 },
                                    )
                                }
                            }
                            // Reached when no diff is stored and nothing is loading or failed.
                            diff == null -> {
                                DimText(
                                    text = "没有可显示的差异",
                                    style = DimTheme.type.body,
                                    color = DimTheme.colors.mutedForeground,
                                    modifier = Modifier.align(Alignment.Center),
                                )
                            }
                            else -> {
                                // diff is a delegated property and cannot be smart-cast, hence the
                                // fallback. The result holds at most the 65536-byte prefix plus
                                // the notice.
                                val result = remoteDiffDisplayResult(diff ?: "")
                                Column(modifier = Modifier.fillMaxSize()) {
                                    // The warning bar appears only when remoteDiffDisplayResult
                                    // cut the text.
                                    if (result.truncated) {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .background(DimTheme.colors.warning.copy(alpha = 0.08f))
                                                .padding(
                                                    horizontal = DimTheme.spacing.md,
                                                    vertical = DimTheme.spacing.sm,
                                                ),
                                            horizontalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            DimIcon(
                                                icon = DimIcons.shieldAlert,
                                                tint = DimTheme.colors.warning,
                                                size = 16.dp,
                                            )
                                            DimText(
                                                text = "差异较大，移动端仅显示前 64 KiB；请在电脑端查看完整差异。",
                                                style = DimTheme.type.caption,
                                                color = DimTheme.colors.mutedForeground,
                                                modifier = Modifier.weight(1f),
                                            )
                                        }
                                    }
                                    // The dialog's own scroll states are passed in so that the
                                    // load effect can reset them to the top for each new diff.
                                    RemoteDiffViewer(
                                        result.text,
                                        diffHorizontalScroll,
                                        diffVerticalScroll,
                                        Modifier.weight(1f),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}


// Parses unified diff text into lines carrying old/new line numbers, and records where each hunk starts.
fun remoteDiffDocument(content: String): RemoteDiffDocument {
    // Splitting on '\n' leaves an empty last element when the text ends with a newline. Dropping
    // it avoids a blank extra line, and empty content yields no lines at all.
    val rawLines = content.split('\n').let { lines ->
        if (lines.lastOrNull().orEmpty().isEmpty()) lines.dropLast(1) else lines
    }
    // Holds the line index of each hunk header, in order, for hunk navigation.
    val hunkIndices = mutableListOf<Int>()
    var oldLineNumber: Int? = null
    var newLineNumber: Int? = null
    // Count the old and new lines still expected in the current hunk. A "--- " or "+++ " line is
    // treated as a file header only once both counts reach 0.
    var oldRemaining = 0
    var newRemaining = 0
    return RemoteDiffDocument(
        rawLines.mapIndexed { index, text ->
            val hunk = REMOTE_DIFF_HUNK_REGEX.find(text)
            if (hunk != null) {
                // "@@ -12,3 +14,4 @@" sets old to 12 and new to 14, with 3 old and 4 new lines left.
                oldLineNumber = hunk.groupValues[1].toInt()
                newLineNumber = hunk.groupValues[3].toInt()
                // A count missing from the header means one line, as in "@@ -5 +5 @@".
                oldRemaining = hunk.groupValues[2].ifEmpty { "1" }.toInt()
                newRemaining = hunk.groupValues[4].ifEmpty { "1" }.toInt()
                hunkIndices += index
                RemoteDiffLine(index, text, RemoteDiffLineKind.Hunk, null, null)
            } else when {
                // Header prefixes are checked before "+" and "-" so that "--- " and "+++ " file
                // lines outside a hunk's counted lines are never counted as deletions or additions.
                text.startsWith("diff --git ") || text.startsWith("index ") ||
                    text.startsWith("Index: ") ||
                    (oldRemaining <= 0 && newRemaining <= 0 && (text.startsWith("--- ") || text.startsWith("+++ "))) ||
                    text.startsWith("\\ No newline at end of file") ||
                    (text.isNotEmpty() && text.all { it == '=' }) ->
                    RemoteDiffLine(index, text, RemoteDiffLineKind.FileHeader, null, null)
                text.startsWith("+") -> {
                    val line = newLineNumber
                    newLineNumber = line?.plus(1)
                    newRemaining -= 1
                    RemoteDiffLine(index, text, RemoteDiffLineKind.Addition, null, line)
                }
                // A deletion takes the old-side number and advances only that side, so the
                // new-side number is left for the next addition or context line.
                text.startsWith("-") -> {
                    val line = oldLineNumber
                    oldLineNumber = line?.plus(1)
                    oldRemaining -= 1
                    RemoteDiffLine(index, text, RemoteDiffLineKind.Deletion, line, null)
                }
                // Context lines are numbered only after a hunk header has set both sides. A
                // space-prefixed line before that, or any empty or unrecognised line, falls to the
                // unnumbered branch and does not move the counters.
                text.startsWith(" ") && oldLineNumber != null && newLineNumber != null -> {
                    val oldLine = oldLineNumber
                    val newLine = newLineNumber
                    oldLineNumber = oldLine?.plus(1)
                    newLineNumber = newLine?.plus(1)
                    oldRemaining -= 1
                    newRemaining -= 1
                    RemoteDiffLine(index, text, RemoteDiffLineKind.Context, oldLine, newLine)
                }
                else -> RemoteDiffLine(index, text, RemoteDiffLineKind.Context, null, null)
            }
        },
        hunkIndices,
    )
}

/**
 * Makes hunk number index the active one and scrolls to its header row. An index outside the hunk
 * list does nothing. If the header row has no recorded offset in rowOffsets yet, the active hunk
 * still changes but no scroll happens. The scroll runs as an animation in the given scope, so the
 * call returns at once.
 */
internal fun navigateToHunk(
    index: Int,
    document: RemoteDiffDocument,
    activeHunk: MutableState<Int>,
    rowOffsets: SnapshotStateMap<Int, Int>,
    verticalScroll: ScrollState,
    scope: CoroutineScope,
) {
    if (index !in document.hunkLineIds.indices) return
    activeHunk.value = index
    rowOffsets[document.hunkLineIds[index]]?.let { offset ->
        scope.launch { verticalScroll.animateScrollTo(offset) }
    }
}

/**
 * A 1dp full-width rule in the border color at 72% alpha; here it separates the file header from
 * the diff body.
 */
@Composable
internal fun Divider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(DimTheme.colors.border.copy(alpha = 0.72f)),
    )
}

/**
 * Shows how many items were left out, with the count followed by the caller's noun; a zero or
 * negative count draws nothing.
 */
@Composable
internal fun OmittedItemsNotice(
    count: Int,
    noun: String,
) {
    if (count <= 0) return
    DimText(
        text = "还有 $count ${noun}未显示",
        style = DimTheme.type.caption,
        color = DimTheme.colors.mutedForeground,
        modifier = Modifier.padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
    )
}

/**
 * Fixed 34dp gutter cell for one side's line number. A null number still draws the empty cell, so
 * header lines and one-sided lines keep the same gutter width. fillMaxHeight stretches the shaded
 * background to the row's height.
 */
@Composable
internal fun DiffLineNumber(value: Int?) {
    Box(
        modifier = Modifier
            .width(34.dp)
            .fillMaxHeight()
            .background(DimTheme.colors.surfaceAlt.copy(alpha = 0.55f))
            .padding(horizontal = 3.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        DimText(
            value?.toString().orEmpty(),
            style = DimTheme.type.mono,
            color = DimTheme.colors.tertiaryForeground,
        )
    }
}

/**
 * Returns only the capped text, dropping the byte count and truncation flag.
 */
fun remoteDiffDisplayText(content: String): String {
    return remoteDiffDisplayResult(content).text
}

/**
 * Caps text at 65536 UTF-8 bytes without splitting a character. The loop adds each code point's
 * byte length and, at the first code point that takes the sum past the cap, returns the text
 * before it plus the notice; totalBytes always reports the full encoded size. Example: 65536 ASCII
 * characters fit exactly and come back whole, while 65535 ASCII characters followed by a
 * three-byte character keep only the first 65535. The notice's own bytes do not count toward the
 * cap.
 */
fun remoteDiffDisplayResult(content: String): RemoteDiffDisplayResult {
    // Java's UTF-8 encoder writes an unpaired surrogate as a single replacement byte, which
    // matches the one byte the loop below counts for it.
    val totalBytes = content.toByteArray(Charsets.UTF_8).size
    var bytes = 0
    var offset = 0
    while (offset < content.length) {
        val codePoint = Character.codePointAt(content, offset)
        // UTF-8 length of the code point; unpaired surrogates count as one byte.
        bytes += when {
            codePoint <= 0x7f -> 1
            codePoint <= 0x7ff -> 2
            // This range must be tested before the 0xffff case, because codePointAt returns a lone
            // surrogate's own value, which would otherwise count as three bytes.
            codePoint in 0xd800..0xdfff -> 1
            codePoint <= 0xffff -> 3
            else -> 4
        }
        // The test is strictly greater, so text of exactly 65536 bytes is not cut. Offset still
        // points at the code point that overflowed, so the substring ends just before it.
        if (bytes > 65536) {
            return RemoteDiffDisplayResult(
                content.substring(0, offset) + "\n\n… 差异过大，已截断显示",
                totalBytes,
                true,
            )
        }
        // charCount is 2 for a supplementary code point, stepping over both halves of its
        // surrogate pair.
        offset += Character.charCount(codePoint)
    }
    return RemoteDiffDisplayResult(content, totalBytes, false)
}
