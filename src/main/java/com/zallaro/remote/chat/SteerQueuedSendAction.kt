/*
 * Forwards a queued send id to the view model's steerQueuedSend.
 */
package com.zallaro.remote.chat

private class SteerQueuedSendAction(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.steerQueuedSend(id)
    }
}
