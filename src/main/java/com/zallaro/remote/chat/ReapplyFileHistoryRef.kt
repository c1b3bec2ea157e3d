/*
 * Exposes the view model's reapplyFileHistory as a no-argument callback.
 */
package com.zallaro.remote.chat

private class ReapplyFileHistoryRef(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.reapplyFileHistory()
}
