/*
 * Cancels the queued send edit when the owning disposable effect leaves composition or its keys
 * change.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.DisposableEffectResult

private class QueuedSendEditDisposable(
    private val viewModel: ChatViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.cancelQueuedSendEdit()
    }
}
