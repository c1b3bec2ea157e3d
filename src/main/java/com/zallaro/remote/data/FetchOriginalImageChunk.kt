/*
 * Fetches one file chunk at an offset through the image transfer client picked by the session's
 * computer and endpoint ids, checking an optional lease against that client before and after the
 * call.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.ValidatedFileFetchChunk

internal suspend fun ConnectionManager.fetchOriginalImageChunk(
    sessionId: String,
    expectedLease: ImagePreviewLinkLease?,
    fileId: String,
    offset: Long,
): ValidatedFileFetchChunk {
    val computerId = remoteSessionComputerId(sessionId)
    val endpointId = remoteSessionEndpointId(sessionId)
    val client = requireImageTransferClient(
        computerId = computerId,
        endpointId = endpointId,
    )
    expectedLease?.let { checkCurrentTransferLease(it, client) }
    // The request carries the protocol form of the session id, not sessionId itself.
    val chunk = client.fileFetchChunk(
        sessionId = remoteSessionProtocolId(sessionId),
        fileId = fileId,
        offset = offset,
    )
    // The lease may have been replaced while the chunk was in flight.
    expectedLease?.let { checkCurrentTransferLease(it, client) }
    return chunk
}
