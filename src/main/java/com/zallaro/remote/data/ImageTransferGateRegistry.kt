/*
 * Runs suspend operations one at a time per lane, where laneKey maps session ids to lanes and each
 * lane gets its own Mutex, created once and kept.
 */
package com.zallaro.remote.data

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.sync.Mutex

internal class ImageTransferGateRegistry(
    private val laneKey: (String) -> String,
) {
    private val gates = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> withGate(
        localSessionId: String,
        operation: suspend () -> T,
    ): T {
        val mutex = gates.computeIfAbsent(laneKey(localSessionId)) { Mutex() }
        // The Mutex is not reentrant, so a nested withGate on the same lane inside operation would
        // never resume.
        mutex.lock()
        try {
            return operation()
        } finally {
            mutex.unlock()
        }
    }
}
