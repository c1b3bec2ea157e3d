/*
 * Suspends until an existing connect gate's result completes, returning its Boolean value.
 */
package com.zallaro.remote.data

private class AwaitConnectGate(private val gate: RemoteTicketConnectGate) {

    /**
     * The gate must be the Existing case, or the cast throws ClassCastException.
     */
    suspend fun await(): Boolean = (gate as RemoteTicketConnectGate.Existing).result.await()
}
