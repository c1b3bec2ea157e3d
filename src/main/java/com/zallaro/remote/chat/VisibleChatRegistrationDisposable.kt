/*
 * When its disposable effect is disposed, unregisters the visible chat from the view model under
 * the UUID it was built with.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.DisposableEffectResult
import java.util.UUID

private class VisibleChatRegistrationDisposable(
    private val viewModel: ChatViewModel,
    private val registrationId: UUID,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.unregisterVisibleChat(registrationId)
    }
}
