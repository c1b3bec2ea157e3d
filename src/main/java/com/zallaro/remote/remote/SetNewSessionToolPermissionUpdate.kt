package com.zallaro.remote.remote

internal class SetNewSessionToolPermissionUpdate(private val toolApprovalMode: String) : (NewSessionComposerUiState) -> NewSessionComposerUiState {
    override fun invoke(current: NewSessionComposerUiState): NewSessionComposerUiState {
        // The chosen approval mode replaces the current one.
        return current.copy(toolApprovalMode = toolApprovalMode)
    }
}
