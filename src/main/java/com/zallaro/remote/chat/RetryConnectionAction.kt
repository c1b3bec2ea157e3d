/*
 * Argument-free callback that calls the view model's retryConnection each time it runs.
 */
package com.zallaro.remote.chat

private class RetryConnectionAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryConnection()
    }
}
