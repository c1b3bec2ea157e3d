/*
 * Confirm action that passes the trimmed objective to onConfirm only when canConfirm is true, and
 * otherwise does nothing.
 */
package com.zallaro.remote.chat

private class GoalObjectiveConfirm(
    private val canConfirm: Boolean,
    private val onConfirm: (String) -> Unit,
    private val trimmedObjective: String,
) : () -> Unit {
    override fun invoke() {
        if (canConfirm) {
            onConfirm(trimmedObjective)
        }
    }
}
