/*
 * A no-argument callback that clears the shared selected-file state by setting it to null.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState
import com.zallaro.remote.rcp.RcpFileHistoryEntry

internal class ClearSelectedFileAction(private val selectedFile: MutableState<RcpFileHistoryEntry?>) : () -> Unit {
    override fun invoke() {
        selectedFile.value = null
    }
}
