/*
 * Delegates the projection-update test to isFreshLegacyProjectionUpdate, splitting the optional
 * link marker pair into its first and second values; a null marker passes null for both.
 */
package com.zallaro.remote.data

internal fun isProjectionUpdate(
    event: RemoteConnectionEvent,
    requestComputerId: String,
    endpointId: String,
    projectId: String,
    sessionId: String,
    replayToken: ReplayToken,
    loadStartLinkMarker: Pair<Long, Long>?,
    loadStartRelaySequence: Long,
): Boolean = isFreshLegacyProjectionUpdate(
    event,
    requestComputerId,
    endpointId,
    projectId,
    sessionId,
    replayToken,
    loadStartLinkMarker?.first,
    loadStartLinkMarker?.second,
    loadStartRelaySequence,
)
