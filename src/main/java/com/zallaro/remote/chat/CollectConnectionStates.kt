/*
 * Collects connection states for one chat route into the view model, and suspends until the flow
 * ends or the coroutine is cancelled.
 */
package com.zallaro.remote.chat

suspend fun ChatViewModel.collectConnectionStates(
    computerId: String?,
    projectId: String?,
    endpointId: String,
    liveEnabled: Boolean,
    sessionId: String?,
    cacheSessionId: String,
    scopeGeneration: Long
) {
    // A non-blank computerId selects the per-computer state flow, and a null or blank one falls
    // back to the endpoint flow, the same choice the collector makes for its key.
    val stateFlow = computerId?.takeIf { it.isNotBlank() }
        ?.let { connection.computerConnectionStates }
        ?: connection.endpointConnectionStates
    stateFlow.collect(
        BindConnectionStateCollector(
            computerId = computerId,
            endpointId = endpointId,
            model = this,
            liveEnabled = liveEnabled,
            projectId = projectId,
            sessionId = sessionId,
            cacheSessionId = cacheSessionId,
            scopeGeneration = scopeGeneration
        )
    )
}
