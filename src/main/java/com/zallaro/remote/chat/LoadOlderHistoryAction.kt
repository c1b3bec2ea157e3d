/*
 * Calls loadOlderHistory on the view model and returns its nullable Long result unchanged.
 */
package com.zallaro.remote.chat

private class LoadOlderHistoryAction(
    private val viewModel: ChatViewModel,
) : () -> Long? {
    override fun invoke(): Long? = viewModel.loadOlderHistory()
}
