/*
 * Passes the given text to the view model's retrySend as a callback.
 */
package com.zallaro.remote.chat

private class RetrySendAction(private val viewModel: ChatViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.retrySend(text)
}
