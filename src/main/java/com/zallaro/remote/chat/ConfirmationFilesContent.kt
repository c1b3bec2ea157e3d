/*
 * Adds the confirmation's file rows to a lazy list, keyed by path, followed by a notice when some
 * files were left out.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyListScope
import com.zallaro.remote.rcp.RcpFileHistoryEntry

internal fun ConfirmationFilesContent(
    files: List<RcpFileHistoryEntry>,
    filesOmitted: Int,
    action: FileHistoryAction,
): LazyListScope.() -> Unit = {
    items(
        count = files.size,
        key = ItemKeyAt(keySelector = FilePathSelector, items = files),
        contentType = ItemContentTypeAt(ItemsDefaultContentType, files),
    ) { index ->
        val entry = files[index]
        // Metadata shows only for Rewind; the divider is skipped after any entry equal to the last
        // file, since the check uses equality and not the index.
        FileChangeRow(
            entry = entry,
            showMetadata = action == FileHistoryAction.Rewind,
        )
        if (entry != files.last()) Divider()
    }
    if (filesOmitted > 0) {
        item(key = "omitted-files", content = ConfirmationFilesOmittedNotice(filesOmitted))
    }
}
