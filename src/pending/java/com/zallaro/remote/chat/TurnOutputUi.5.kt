package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zallaro.remote.rcp.RcpFileHistoryEntry
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimMiddleEllipsisText
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.SyncDimDialogSystemBars
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import java.util.concurrent.CancellationException

@Composable
fun FileHistoryReviewDialog(
    output: RcpTurnOutput,
    onLoadDiff: suspend (String) -> String,
    onDismiss: () -> Unit,
) {
    val files = output.preview?.files.orEmpty()
    // A null truncation counts as 0 omitted files, and negative counts are clamped to 0. For
    // example, -3 becomes 0, which also hides the footer below.
    val filesOmitted = output.truncation?.previewFilesOmitted?.coerceAtLeast(0) ?: 0
    val totalFileCount = remoteTurnOutputTotalCount(files.size, filesOmitted)

    // All of this per-dialog state is keyed on the anchor message. When a different turn output
    // arrives, the selection, search, diff and flags all reset.
    var selectedFile by remember(output.anchorMessageId) { mutableStateOf<RcpFileHistoryEntry?>(null) }
    var searchText by remember(output.anchorMessageId) { mutableStateOf("") }
    var diff by remember(output.anchorMessageId) { mutableStateOf<String?>(null) }
    var loading by remember(output.anchorMessageId) { mutableStateOf(false) }
    var loadFailed by remember(output.anchorMessageId) { mutableStateOf(false) }
    // This value is read only as an effect key. Bumping it reruns the load for the same path and
    // revision.
    var retryGeneration by remember(output.anchorMessageId) { mutableStateOf(0) }
    val diffHorizontalScroll = rememberScrollState()
    val diffVerticalScroll = rememberScrollState()

    // Filtering recomputes only when the file list or the query changes. The query is trimmed, so
    // whitespace-only input shows every file. Matching is a case-insensitive substring test.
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
        // With nothing selected no load runs. diff keeps its last value until the next load
        // replaces it.
        val path = selectedFile?.path ?: return@LaunchedEffect
        // The scroll states are not keyed by file, so they are reset here. Each newly loaded diff
        // starts at the top-left.
        diffHorizontalScroll.scrollTo(0)
        diffVerticalScroll.scrollTo(0)
        loading = true
        loadFailed = false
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

    // Turning off the platform default width lets the dialog fill the screen. The column then pads
    // itself clear of the status and navigation bars.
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
                // The back arrow appears only in the diff view. Clearing the selection returns to
                // the list, and the search text stays, since it is separate state.
                if (selectedFile != null) {
                    DimIconButton(
                        icon = DimIcons.arrowLeft,
                        contentDescription = "返回文件列表",
                        onClick = { selectedFile = null },
                    )
                }
                // The title shows only the last path segment. The full path appears in the header
                // row of the diff view.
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

            if (selectedFile == null) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // The search field is the first lazy item, so it scrolls away with the list
                    // rather than staying pinned.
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
                    // Tapping a row selects that entry. This changes the effect key, which
                    // triggers its diff load.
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
                    // The footer counts come from the unfiltered preview, not from the search
                    // results. It appears only when the preview dropped some files.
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
                // Same reason: selectedFile is a delegated var, so the null check above does not
                // smart-cast it.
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
                                // Any kind other than "added" or "deleted", including null or
                                // unrecognised values, is labelled and coloured as modified.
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
                                // Null or zero counts are hidden, so a file with no insertions
                                // shows no "+0".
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
                        // Order matters. A failed load leaves diff null, so loadFailed must be
                        // checked before diff == null to show the retry button instead of the
                        // empty message.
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
                                    // Incrementing the counter reruns the load effect even though
                                    // the path and revision are unchanged.
                                    DimButton(
                                        text = "重试",
                                        variant = DimButtonVariant.Ghost,
                                        onClick = { retryGeneration += 1 },
                                    )
                                }
                            }
                            diff == null -> {
                                DimText(
                                    text = "没有可显示的差异",
                                    style = DimTheme.type.body,
                                    color = DimTheme.colors.mutedForeground,
                                    modifier = Modifier.align(Alignment.Center),
                                )
                            }
                            else -> {
                                // A delegated var cannot be smart-cast. This branch is only
                                // reached when diff is non-null, so the empty fallback is never
                                // actually used.
                                val result = remoteDiffDisplayResult(diff ?: "")
                                Column(modifier = Modifier.fillMaxSize()) {
                                    // The banner's size text is fixed here. Only the truncated
                                    // flag from the display result decides whether the banner
                                    // shows.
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
                                    // Both scroll states are hoisted to the dialog. This lets the
                                    // load effect reset them when another file or revision is
                                    // shown.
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
