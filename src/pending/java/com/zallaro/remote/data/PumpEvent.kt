package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpEvent

private suspend fun ConnectionManager.pumpEvent(
    event: RcpEvent,
    routeEndpointId: String,
    computerId: String,
) {
    // Events taken by the batcher are applied later; others first flush pending deltas.
    if (streamingDeltaBatcher.offer(event, routeEndpointId, computerId, null)) return
    streamingDeltaBatcher.flushBefore(event, routeEndpointId, computerId, null)
    // Applied only after the flush, so the repository sees earlier batched deltas first.
    repository.onEvent(event, routeEndpointId, computerId, null)
}
