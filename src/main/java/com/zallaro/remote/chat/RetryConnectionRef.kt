/*
 * Exposes the view model's retryConnection as a no-argument callback.
 */
package com.zallaro.remote.chat

private class RetryConnectionRef(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryConnection()
}
