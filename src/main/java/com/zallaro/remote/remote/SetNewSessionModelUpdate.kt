package com.zallaro.remote.remote

/**
 * Both ids are replaced together, so passing nulls clears the selected model.
 */
internal class SetNewSessionModelUpdate(
    private val providerId: String?,
    private val modelId: String?,
) : (NewSessionComposerUiState) -> NewSessionComposerUiState {
    override fun invoke(current: NewSessionComposerUiState): NewSessionComposerUiState {
        // Switching the model also clears the chosen reasoning effort.
        return current.copy(selectedProviderId = providerId, selectedModelId = modelId, reasoningEffort = null)
    }
}
