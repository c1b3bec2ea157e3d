package com.zallaro.remote.remote

private class SetNewSessionToolPermissionUpdate(private val toolApprovalMode: String?) : (NewSessionComposerUiState) -> NewSessionComposerUiState {
    override fun invoke(current: NewSessionComposerUiState): NewSessionComposerUiState {
        // Null is stored as is, clearing any chosen approval mode.
        return current.copy(toolApprovalMode = toolApprovalMode)
    }
}
