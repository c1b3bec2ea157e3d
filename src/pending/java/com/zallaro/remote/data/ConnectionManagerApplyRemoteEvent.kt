/*
 * Applies one remote event, but only while its generation is still current for the computer and
 * client. Events the delta batcher accepts are held there. Any other event is forwarded to the
 * repository with the same route, computer and project scope.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient
import com.zallaro.remote.rcp.RcpEvent

private suspend fun ConnectionManager.applyRemoteEvent(
    computerId: String,
    target: RcpClient,
    generation: Long,
    event: RcpEvent,
    routeEndpointId: String,
    scopeProjectId: String,
) {
    // On a stale generation the event is dropped, and nothing is flushed or forwarded.
    if (!isCurrentRemoteGeneration(computerId, target, generation)) return
    // Events taken by the batcher are applied later; others flush earlier deltas first.
    if (!streamingDeltaBatcher.offer(event, routeEndpointId, computerId, scopeProjectId, generation)) {
        streamingDeltaBatcher.flushBefore(event, routeEndpointId, computerId, scopeProjectId, generation)
        repository.onEvent(event, routeEndpointId, computerId, scopeProjectId)
    }
}
