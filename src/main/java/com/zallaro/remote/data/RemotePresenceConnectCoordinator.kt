/*
 * Collapses concurrent connect attempts for one computer id into one run. The first caller
 * registers a CompletableDeferred under the lock and runs the block. Later callers for that id
 * await the same deferred. The owner removes the entry when done, so the next call starts a new
 * attempt.
 */
package com.zallaro.remote.data

import kotlinx.coroutines.CompletableDeferred

class RemotePresenceConnectCoordinator<T>(
    private val lock: Any = Any(),
) {
    private val active = mutableMapOf<String, CompletableDeferred<T>>()

    // Concurrent callers for the same computer share one in-flight connect attempt.
    suspend fun connect(computerId: String, block: suspend () -> T): T {
        require(computerId.isNotBlank()) { "computerId is required" }
        val (deferred, owner) = synchronized(lock) {
            val existing = active[computerId]
            if (existing != null) {
                existing to false
            } else {
                CompletableDeferred<T>().also { created ->
                    active[computerId] = created
                } to true
            }
        }
        if (!owner) return deferred.await()

        try {
            deferred.complete(block())
        } catch (error: Throwable) {
            // A failure reaches every waiter, and it reaches the owner through the await below.
            deferred.completeExceptionally(error)
        } finally {
            synchronized(lock) {
                if (active[computerId] === deferred) active.remove(computerId)
            }
        }
        return deferred.await()
    }
}
