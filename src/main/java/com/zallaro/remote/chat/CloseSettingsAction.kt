/*
 * Argument-free callback that asks the view model to close settings.
 */
package com.zallaro.remote.chat

private class CloseSettingsAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeSettings()
    }
}
