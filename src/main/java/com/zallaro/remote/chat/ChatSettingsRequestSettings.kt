/*
 * Sets the requested flag first, then asks the view model to open settings.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState

private class ChatSettingsRequestSettings(
    private val viewModel: ChatViewModel,
    private val requestedSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestedSettings.value = true
        viewModel.openSettings()
    }
}
