/*
 * Copies each edited goal text into shared state, replacing the previous value whole.
 */
package com.zallaro.remote.remote

import androidx.compose.runtime.MutableState

private class ProjectSessionHomeGoalChange(
    private val goalObjectiveState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        goalObjectiveState.value = it
    }
}
