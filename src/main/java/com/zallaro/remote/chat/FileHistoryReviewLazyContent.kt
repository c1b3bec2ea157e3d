/*
 * Builds the file part of a history review as lazy-list content: a count header, a search field
 * bound to the query state, an optional omitted-files notice, an empty-search message, then one
 * row per filtered file. Rows come from filteredFiles exactly as given, because this function
 * never applies the query itself. The header counts use files, not filteredFiles. The query and
 * detail states are handed on unchanged, so typing or opening a row writes to state that the
 * caller owns.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.ui.theme.DimTheme
import com.zallaro.remote.ui.components.DimText
import androidx.compose.ui.Modifier
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.zallaro.remote.rcp.RcpFileHistoryEntry

internal fun FileHistoryReviewLazyContent(
    filteredFiles: List<RcpFileHistoryEntry>,
    files: List<RcpFileHistoryEntry>,
    filesOmitted: Int,
    totalFileCount: Long,
    query: MutableState<String>,
    detail: MutableState<RcpFileHistoryEntry?>,
): LazyListScope.() -> Unit = {
    item(key = "files-header") {
        // The total is passed only when it exceeds the listed count. For example, a total of 120
        // with 50 files gives 已显示 50 / 120 个文件, while a total of 50 gives just 50 个文件.
        FileHistoryReviewFilesHeader(
            totalCount = totalFileCount.takeIf { total -> total > files.size },
            displayedCount = files.size,
        )
    }
    item(key = "files-search") { FileHistoryReviewSearchField(query = query) }
    if (filesOmitted > 0) {
        item(key = "files-omitted") { FileHistoryReviewOmittedNotice(filesOmitted) }
    }
    if (filteredFiles.isEmpty()) {
        // The message shows whenever filteredFiles is empty, even when the query is blank, and the
        // rows block below then adds nothing.
        item(key = "files-empty-search") { EmptyFileSearchState() }
    }
    items(
        count = filteredFiles.size,
        key = ItemKeyAt(keySelector = FileHistoryKey, items = filteredFiles),
        contentType = ItemContentTypeAt(
            contentTypeSelector = ItemsDefaultContentType,
            items = filteredFiles,
        ),
    ) { index ->
        FileHistoryItem(filteredFiles, detail).invoke(this, index)
    }
}

/** File count of the review, with the total when more files changed than are listed. */
@Composable
private fun FileHistoryReviewFilesHeader(totalCount: Long?, displayedCount: Int) = DimText(
    text = totalCount?.let { "已显示 $displayedCount / $it 个文件" } ?: "$displayedCount 个文件",
    style = DimTheme.type.label,
    color = DimTheme.colors.mutedForeground,
    modifier = Modifier.padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
)

@Composable
private fun LazyItemScope.FileHistoryReviewSearchField(query: MutableState<String>) = FileSearchField(query).invoke(this)

@Composable
private fun LazyItemScope.FileHistoryReviewOmittedNotice(filesOmitted: Int) = FilesOmittedNote(filesOmitted).invoke(this)

@Composable
private fun EmptyFileSearchState() = DimText(
    text = "没有匹配的文件",
    style = DimTheme.type.body,
    color = DimTheme.colors.mutedForeground,
    modifier = Modifier.padding(DimTheme.spacing.md),
)
