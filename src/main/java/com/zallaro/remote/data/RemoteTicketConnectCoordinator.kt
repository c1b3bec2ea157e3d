/*
 * Per computer id, begin reports Connected or Connecting from the supplied checks, or returns an
 * existing gate to await. Otherwise it registers a new gate and hands it to the caller as owner.
 * The checks run under the lock, so two callers cannot both become owner. The owner must pass that
 * gate to complete, which unregisters it and releases the waiters.
 */
package com.zallaro.remote.data

import kotlinx.coroutines.CompletableDeferred

class RemoteTicketConnectCoordinator(
    private val lock: Any = Any(),
) {
    private val gates = mutableMapOf<String, CompletableDeferred<Boolean>>()

    fun begin(
        computerId: String,
        isConnected: () -> Boolean,
        isConnecting: () -> Boolean,
    ): RemoteTicketConnectGate = synchronized(lock) {
        when {
            isConnected() -> RemoteTicketConnectGate.Connected
            isConnecting() -> RemoteTicketConnectGate.Connecting
            gates[computerId] != null -> RemoteTicketConnectGate.Existing(gates[computerId]!!)
            else -> RemoteTicketConnectGate.Owner(
                CompletableDeferred<Boolean>().also { result ->
                    gates[computerId] = result
                },
            )
        }
    }

    fun complete(
        computerId: String,
        result: CompletableDeferred<Boolean>,
        connected: Boolean,
    ) {
        synchronized(lock) {
            if (gates[computerId] === result) gates.remove(computerId)
        }
        // A gate that is already completed keeps its first value.
        if (result.isCompleted) return
        result.complete(connected)
    }
}
