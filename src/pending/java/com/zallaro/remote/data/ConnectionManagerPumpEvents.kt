/*
 * Forwards each event from the client's unscoped flow to the repository. It passes a null computer
 * id and the current project scope. When the flow stops, the batcher is drained.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

private suspend fun ConnectionManager.pumpEvents(target: RcpClient, scope: CoroutineScope) {
    try {
        // Suspends until the flow ends. Events skip the batcher and the generation check entirely.
        target.events.collect { event ->
            repository.onEvent(
                event,
                target.endpointId,
                null,
                ProjectScopeCurrent,
            )
        }
    } finally {
        // Pending deltas are flushed even when the collection is cancelled or fails.
        withContext(NonCancellable) {
            streamingDeltaBatcher.flushAll()
        }
    }
}
