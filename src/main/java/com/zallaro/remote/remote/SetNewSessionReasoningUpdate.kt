/*
 * Builds a composer state update that sets only the reasoning effort and keeps every other field;
 * a null effort clears it.
 */
package com.zallaro.remote.remote

internal class SetNewSessionReasoningUpdate(private val effort: String?) : (NewSessionComposerUiState) -> NewSessionComposerUiState {
    override fun invoke(current: NewSessionComposerUiState): NewSessionComposerUiState {
        return current.copy(reasoningEffort = effort)
    }
}
