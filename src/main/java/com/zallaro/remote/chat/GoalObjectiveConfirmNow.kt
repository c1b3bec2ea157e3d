/*
 * Passes the trimmed objective to onConfirm, with no canConfirm check.
 */
package com.zallaro.remote.chat

private class GoalObjectiveConfirmNow(
    private val onConfirm: (String) -> Unit,
    private val trimmedObjective: String,
) : () -> Unit {
    override fun invoke() {
        onConfirm(trimmedObjective)
    }
}
