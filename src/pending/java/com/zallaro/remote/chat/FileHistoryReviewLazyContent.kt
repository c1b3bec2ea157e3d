package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.zallaro.remote.rcp.RcpFileHistoryEntry

/**
 * Builds the file review list: header, search field, optional omitted notice, then one row per
 * file matching the query.
 */
internal fun FileHistoryReviewLazyContent(
    filteredFiles: List<RcpFileHistoryEntry>,
    files: List<RcpFileHistoryEntry>,
    filesOmitted: Int,
    totalFileCount: Long,
    query: MutableState<String>,
    detail: MutableState<RcpFileHistoryEntry?>,
): LazyListScope.() -> Unit = {
    item(key = "files-header") {
        // A total is passed only when it exceeds the displayed count. Otherwise it is null, so
        // nothing hidden is implied.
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
        // Shown when no file matches; the items call below then adds zero rows.
        item(key = "files-empty-search") { EmptyFileSearchState() }
    }
    items(
        count = filteredFiles.size,
        key = ItemKeyAt(keySelector = FileHistoryReviewKey, items = filteredFiles),
        contentType = ItemContentTypeAt(
            contentTypeSelector = ItemsDefaultContentType,
            items = filteredFiles,
        ),
    ) { index ->
        FileListEntry(
            entry = filteredFiles[index],
            changeLabel = true,
            onOpenDetail = { detail.value = it },
        )
    }
}
