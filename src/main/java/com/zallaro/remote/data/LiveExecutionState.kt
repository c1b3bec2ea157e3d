/*
 * Tracks open runs and activities by id and reports whether any remain in flight. Ending the last
 * run drops all activities, and blank ids share one placeholder when started.
 */
package com.zallaro.remote.data

class LiveExecutionState {
    private companion object {
        const val UNKNOWN_ID = "__unknown__"
    }

    private val activeRuns = linkedSetOf<String>()
    private val activeActivities = linkedSetOf<String>()

    fun runStarted(runId: String) { activeRuns += eventId(runId) }

    fun runEnded(runId: String) {
        removeOrClear(activeRuns, runId)
        // Activities do not outlive the last open run.
        if (activeRuns.isEmpty()) activeActivities.clear()
    }

    fun activityStarted(activityId: String) { activeActivities += eventId(activityId) }

    fun activityEnded(activityId: String) { removeOrClear(activeActivities, activityId) }

    fun isInFlight(): Boolean = activeRuns.isNotEmpty() || activeActivities.isNotEmpty()

    private fun eventId(value: String): String = value.ifBlank { UNKNOWN_ID }

    private fun removeOrClear(values: MutableSet<String>, value: String) {
        // A blank id here clears the whole set: with runs {a, __unknown__}, runEnded("") empties
        // it rather than removing only the placeholder.
        if (value.isBlank()) values.clear() else values.remove(value)
    }
}
