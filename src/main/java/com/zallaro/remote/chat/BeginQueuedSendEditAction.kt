/*
 * Forwards a queued send id to the view model's beginQueuedSendEdit call.
 */
package com.zallaro.remote.chat

private class BeginQueuedSendEditAction(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.beginQueuedSendEdit(id)
    }
}
