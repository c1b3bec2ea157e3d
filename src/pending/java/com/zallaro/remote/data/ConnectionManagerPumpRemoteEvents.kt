/*
 * Collects scoped events from a remote client, each carrying its own endpoint and project ids.
 * While the generation stays current, each event is either accepted by the delta batcher or
 * forwarded to the repository after earlier deltas are flushed. Any remaining deltas are flushed
 * when collection stops.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient
import com.zallaro.remote.rcp.ScopedRcpEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun ConnectionManager.pumpRemoteEvents(
    computerId: String,
    target: RcpClient,
    generation: Long,
    scope: CoroutineScope,
) {
    try {
        target.scopedEvents.collect { scoped: ScopedRcpEvent ->
            if (this@pumpRemoteEvents.isCurrentRemoteGeneration(computerId, target, generation)) {
                if (!streamingDeltaBatcher.offer(
                        scoped.event,
                        scoped.endpointId,
                        computerId,
                        scoped.projectId,
                        generation,
                    )
                ) {
                    // Flushing first keeps deltas queued for this scope ahead of the unbatched
                    // event.
                    streamingDeltaBatcher.flushBefore(scoped.event, scoped.endpointId, computerId, scoped.projectId, generation)
                    repository.onEvent(
                        scoped.event,
                        scoped.endpointId,
                        computerId,
                        scoped.projectId,
                    )
                }
            }
        }
    } finally {
        // Pending deltas are flushed even when the collection is cancelled or fails.
        withContext(NonCancellable) {
            streamingDeltaBatcher.flushAll()
        }
    }
}
