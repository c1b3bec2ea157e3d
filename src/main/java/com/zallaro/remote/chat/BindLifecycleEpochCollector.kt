/*
 * Reacts to changes of a lifecycle epoch by putting the chat route back into recovery, turning off
 * connection retry and forcing a history reload. The shared LongRef holds the last epoch seen, so
 * only a value different from it triggers any work.
 */
package com.zallaro.remote.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class BindLifecycleEpochCollector(
    private val observedEpoch: Ref.LongRef,
    private val model: ChatViewModel,
    private val computerId: String?,
    private val projectId: String?,
    private val endpointId: String,
    private val sessionId: String?,
    private val cacheSessionId: String?,
    private val scopeGeneration: Long
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // For example, with 4 last seen, the emissions 4, 4, 5 cause a single reload, on 5.
        if (observedEpoch.element == value) return
        observedEpoch.element = value
        // The epoch is recorded before this check, so a Removed route still absorbs the change.
        if (model._routeAvailability.value is ChatRouteAvailability.Removed) return
        model._routeAvailability.value = ChatRouteAvailability.Recovering
        model._connectionRetryAvailable.value = false
        model.loadHistoryIfNeeded(
            boundComputerId = computerId,
            boundProjectId = projectId,
            boundEndpointId = endpointId,
            boundSessionId = sessionId,
            boundCacheSessionId = cacheSessionId,
            boundScopeGeneration = scopeGeneration,
            force = true
        )
    }
}
