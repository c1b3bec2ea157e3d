/*
 * Handles a tool permission choice. Moving into "auto" from another mode only raises the
 * full-access confirmation flag, and every other choice goes straight to the view model.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ChatSettingsToolPermissionChange(
    private val viewModel: ChatViewModel,
    private val state: State<ChatSettingsUiState>,
    private val confirmFullAccess: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(mode: String) {
        // Choosing "auto" again while already in auto skips the confirmation.
        if (mode == "auto" && state.value.toolApprovalMode != "auto") {
            confirmFullAccess.value = true
        } else {
            viewModel.setToolPermission(mode)
        }
    }
}
