/*
 * Routes a chosen mode string: every mode except "goal" goes straight to the view model, while
 * "goal" instead opens an objective dialog through shared Compose state.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ModeSelectionHandler(
    private val viewModel: ChatViewModel,
    private val settings: State<ChatSettingsUiState>,
    private val pendingComposerGoalObjective: MutableState<String>,
    private val showComposerGoalObjectiveDialog: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(mode: String) {
        // Goal mode first asks for an objective, prefilled with the current one.
        if (mode == "goal") {
            pendingComposerGoalObjective.value = settings.value.goalObjective
            showComposerGoalObjectiveDialog.value = true
            // Returning here means setMode is not called for goal at this point.
            return
        }
        viewModel.setMode(mode)
    }
}
