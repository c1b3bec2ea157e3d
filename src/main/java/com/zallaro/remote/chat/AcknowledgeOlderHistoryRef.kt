/*
 * Adapts the view model's acknowledgeOlderHistoryViewport into a (Long) -> Unit callback.
 */
package com.zallaro.remote.chat

private class AcknowledgeOlderHistoryRef(private val viewModel: ChatViewModel) : (Long) -> Unit {
    override fun invoke(viewport: Long) = viewModel.acknowledgeOlderHistoryViewport(viewport)
}
