package com.zallaro.remote.remote

private class SetNewSessionModeUpdate(
    private val mode: String?,
    private val goalObjective: String?,
) : (NewSessionComposerUiState) -> NewSessionComposerUiState {
    override fun invoke(current: NewSessionComposerUiState): NewSessionComposerUiState {
        // Mode is always overwritten, even with null; a null objective keeps the current one.
        return current.copy(
            mode = mode,
            goalObjective = goalObjective ?: current.goalObjective,
        )
    }
}
