/*
 * Hides the goal dialog by writing false into its shared showing state.
 */
package com.zallaro.remote.remote

import androidx.compose.runtime.MutableState

private class ProjectSessionHomeDismissGoalDialog(
    private val showingGoalDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showingGoalDialogState.value = false
    }
}
