/*
 * Exposes the view model's rewindFileHistory as a no-argument callback.
 */
package com.zallaro.remote.chat

private class RewindFileHistoryRef(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.rewindFileHistory()
}
