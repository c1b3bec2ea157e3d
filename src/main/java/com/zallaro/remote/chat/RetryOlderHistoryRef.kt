/*
 * Forwards to retryOlderHistory and returns its nullable Long result unchanged.
 */
package com.zallaro.remote.chat

private class RetryOlderHistoryRef(private val viewModel: ChatViewModel) : () -> Long? {
    override fun invoke(): Long? = viewModel.retryOlderHistory()
}
