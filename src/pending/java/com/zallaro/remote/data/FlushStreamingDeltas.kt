package com.zallaro.remote.data

import kotlinx.coroutines.CoroutineScope

// Flushes the pending streaming deltas of the manager's batcher.
internal class FlushStreamingDeltas(private val manager: ConnectionManager) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The scope argument is not used; only flushAll runs.
        manager.streamingDeltaBatcher.flushAll()
    }
}
