/*
 * Argument-free callback that calls the view model's cancelQueuedSendEdit each time it runs.
 */
package com.zallaro.remote.chat

private class CancelQueuedSendEditAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelQueuedSendEdit()
    }
}
