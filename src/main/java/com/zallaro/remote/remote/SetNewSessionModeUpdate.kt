package com.zallaro.remote.remote

internal class SetNewSessionModeUpdate(
    private val mode: String,
    private val goalObjective: String?,
) : (NewSessionComposerUiState) -> NewSessionComposerUiState {
    override fun invoke(current: NewSessionComposerUiState): NewSessionComposerUiState {
        // Mode is always overwritten; a null objective keeps the current one.
        return current.copy(
            currentModeId = mode,
            goalObjective = goalObjective ?: current.goalObjective,
        )
    }
}
