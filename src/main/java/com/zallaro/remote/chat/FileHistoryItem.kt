/*
 * Renders one row of the file history list and makes tapping it the way a file becomes selected.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zallaro.remote.rcp.RcpFileHistoryEntry

class FileHistoryItem(
    private val items: List<RcpFileHistoryEntry>,
    private val selectedFile: MutableState<RcpFileHistoryEntry?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from a list whose size matches items, or this lookup throws.
        val item = items[index]
        // The click stores this exact entry in the shared state, which ClearSelectedFileAction
        // later resets to null.
        FileChangeRow(
            entry = item,
            showMetadata = true,
            onClick = { selectedFile.value = item },
        )
    }
}
