/*
 * Exposes the view model's openSettings as a no-argument callback.
 */
package com.zallaro.remote.chat

private class OpenSettingsRef(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() = viewModel.openSettings()
}
