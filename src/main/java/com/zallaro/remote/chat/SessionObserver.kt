/*
 * Collects the cached session record and mirrors it into the view model: title, agent settings,
 * read-only flag, projection version, running state and follow-up history refreshes or send
 * flushes. Most settings fields keep their current value when the session's is null, but
 * serviceTier is always taken from the session. After each settings update, the view model is
 * asked to resolve a missing reasoning selection using this observer's scope identifiers. While
 * awaitingReconnectState is set, execution status and running state stay unchanged until a new
 * projection version arrives on a connected link.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.ConnectionState

internal class SessionObserver(
    private val viewModel: ChatViewModel,
    private val cacheSessionId: String,
    private val computerId: String?,
    private val projectId: String?,
    private val endpointId: String,
    private val sessionId: String,
    private val scopeGeneration: Long,
) {
    suspend fun observe() {
        viewModel.repository.session(cacheSessionId).collect { session ->
            viewModel._title.value = session?.title
            if (session != null) {
                val current = viewModel._settings.value
                // Compares the raw session values, so a null session provider against a set
                // current one counts as a change, even though selectedProviderId then keeps the
                // current value.
                val agentChanged = session.selectedProviderId != current.selectedProviderId ||
                    session.selectedModelId != current.selectedModelId
                viewModel._settings.value = current.copy(
                    currentModeId = session.currentModeId ?: current.currentModeId,
                    toolApprovalMode = session.toolApprovalMode ?: current.toolApprovalMode,
                    selectedProviderId = session.selectedProviderId ?: current.selectedProviderId,
                    selectedModelId = session.selectedModelId ?: current.selectedModelId,
                    reasoningEffort = if (!agentChanged && session.reasoningEffort == null) {
                        current.reasoningEffort
                    } else {
                        // After an agent change the session's effort is used even when null, which
                        // clears the stored one.
                        session.reasoningEffort
                    },
                    serviceTier = session.serviceTier,
                )
                // Passes the raw session provider, model and effort, not the merged settings.
                viewModel.resolveMissingReasoningSelection(
                    computerId = computerId,
                    projectId = projectId,
                    endpointId = endpointId,
                    sessionId = sessionId,
                    cacheSessionId = cacheSessionId,
                    scopeGeneration = scopeGeneration,
                    providerId = session.selectedProviderId,
                    modelId = session.selectedModelId,
                    reasoningEffort = session.reasoningEffort,
                )
            }
            // A removed session stays read-only whatever its lifecycle, and a null session alone
            // is not read-only.
            viewModel._readOnly.value = viewModel.sessionRemoved || session?.lifecycle == "archived"
            val projectionVersion = session?.projectionVersion
            // A projection version differing from the last observed one marks an applied catch-up.
            val catchupApplied = projectionVersion != null && projectionVersion != viewModel.sessionProjectionVersion
            // The reconnect wait ends only on a connected link with a non-null version that
            // differs from the replay baseline.
            if (
                viewModel.awaitingReconnectState && projectionVersion != null &&
                projectionVersion != viewModel.replayBaselineProjectionVersion &&
                viewModel._connectionState.value is ConnectionState.Connected
            ) {
                viewModel.awaitingReconnectState = false
                viewModel.replayBaselineProjectionVersion = null
            }
            // Assigned after catchupApplied is computed, so that check compares against the
            // previous value; a null session stores null, and the next non-null version counts as
            // a catch-up.
            viewModel.sessionProjectionVersion = projectionVersion
            if (!viewModel.awaitingReconnectState) {
                viewModel.sessionExecutionStatus = session?.executionStatus
                val wasRunning = viewModel._isRunning.value
                // Running also needs a connected link and this observer's endpoint as the active
                // one.
                val nowRunning = isExecutionInFlight(session?.executionStatus) &&
                    viewModel._connectionState.value is ConnectionState.Connected &&
                    viewModel._activeEndpointId.value == endpointId
                viewModel._isRunning.value = nowRunning
                // Clear the accepted-submit barrier only for a new projection revision while running.
                if (catchupApplied && nowRunning) {
                    viewModel.clearAcceptedSubmitBarrierOnProjection(projectionVersion, session?.executionStatus)
                }
                // A session whose execution is no longer in flight clears the turn clock.
                if (session != null && !isExecutionInFlight(session.executionStatus)) viewModel._activeTurnClock.value = null
                // A failed post-run replay is retried on any catch-up, even while running.
                if (catchupApplied && viewModel.postRunReplayFailed) {
                    viewModel.refreshHistoryThenFlush()
                } else if (!nowRunning) {
                    // A change from running to idle refreshes history before flushing; an idle
                    // session just flushes.
                    if (wasRunning) viewModel.refreshHistoryThenFlush() else viewModel.startSendFlush()
                }
            }
        }
    }
}
