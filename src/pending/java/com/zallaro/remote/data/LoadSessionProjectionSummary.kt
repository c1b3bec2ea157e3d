/*
 * Suspends until legacyProjectionSignals emits an event that isProjectionUpdate accepts for this
 * request, then returns the session summary carried by that event.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.rcp.SessionSummary
import kotlinx.coroutines.flow.first

private suspend fun ConnectionManager.loadSessionProjectionSummary(
    requestComputerId: String,
    endpointId: String,
    projectId: String,
    sessionId: String,
    replayToken: ReplayToken,
    loadStartLinkMarker: Pair<Long, Long>?,
    loadStartRelaySequence: Long,
): SessionSummary {
    // If the flow completes with no match, first throws NoSuchElementException; the cast throws
    // ClassCastException unless the matching event wraps RcpEvent.SessionProjectionUpdated.
    return legacyProjectionSignals
        .first { event ->
            isProjectionUpdate(
                event = event,
                requestComputerId = requestComputerId,
                endpointId = endpointId,
                projectId = projectId,
                sessionId = sessionId,
                replayToken = replayToken,
                loadStartLinkMarker = loadStartLinkMarker,
                loadStartRelaySequence = loadStartRelaySequence,
            )
        }
        .let { it.event as RcpEvent.SessionProjectionUpdated }
        .session
}
