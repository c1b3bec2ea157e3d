/*
 * Passes a Long draft recovery token to the view model's consumeComposerDraftRecovery.
 */
package com.zallaro.remote.chat

private class ConsumeComposerDraftRecoveryAction(
    private val viewModel: ChatViewModel,
) : (Long) -> Unit {
    override fun invoke(token: Long) {
        viewModel.consumeComposerDraftRecovery(token)
    }
}
