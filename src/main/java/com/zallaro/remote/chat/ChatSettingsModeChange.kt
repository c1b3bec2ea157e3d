/*
 * Handles a mode chosen in chat settings. "goal" opens the goal objective dialog and does not
 * switch the mode; any other mode goes straight to the view model.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ChatSettingsModeChange(
    private val viewModel: ChatViewModel,
    private val state: State<ChatSettingsUiState>,
    private val pendingGoalObjective: MutableState<String>,
    private val showGoalObjectiveDialog: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(mode: String) {
        if (mode == "goal") {
            // The dialog starts from the objective in the latest settings state.
            pendingGoalObjective.value = state.value.goalObjective
            showGoalObjectiveDialog.value = true
        } else {
            viewModel.setMode(mode)
        }
    }
}
