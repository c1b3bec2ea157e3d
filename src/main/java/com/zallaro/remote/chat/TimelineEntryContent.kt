/*
 * Renders one timeline row by index, with metadata only for Rewind. The divider check compares
 * against the last element of files rather than of timeline, and files.last() throws if files is
 * empty.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zallaro.remote.rcp.RcpFileHistoryEntry

internal fun TimelineEntryContent(
    timeline: List<RcpFileHistoryEntry>,
    action: FileHistoryAction,
    files: List<RcpFileHistoryEntry>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = timeline[index]
    FileChangeRow(
        entry = entry,
        showMetadata = action == FileHistoryAction.Rewind,
    )
    if (entry != files.last()) Divider()
}
