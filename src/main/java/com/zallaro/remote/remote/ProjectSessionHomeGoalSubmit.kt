/*
 * Submits the typed objective as a new session in goal mode for the project, then closes the
 * dialog.
 */
package com.zallaro.remote.remote

import androidx.compose.runtime.MutableState

private class ProjectSessionHomeGoalSubmit(
    private val onSetNewSessionMode: (String, String, String, String) -> Unit,
    private val project: RemoteProjectUi,
    private val goalObjectiveState: MutableState<String>,
    private val showingGoalDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Arguments go as endpoint id, project id, mode, objective; trimming turns "  fix tests "
        // into "fix tests".
        onSetNewSessionMode(
            project.endpointId,
            project.id,
            "goal",
            goalObjectiveState.value.trim(),
        )
        // Closing only after the callback returns means a throwing callback leaves the dialog
        // open.
        showingGoalDialogState.value = false
    }
}
