package com.zallaro.remote.data

import kotlinx.coroutines.CompletableDeferred

/** State of a ticket connect attempt: connected, connecting, or waiting on a shared result. */
sealed interface RemoteTicketConnectGate {
    /**
     * Unlike Existing, Owner marks the attempt that must complete the shared Boolean result.
     */
    data object Connected : RemoteTicketConnectGate
    data object Connecting : RemoteTicketConnectGate
    data class Existing(val result: CompletableDeferred<Boolean>) : RemoteTicketConnectGate
    data class Owner(val result: CompletableDeferred<Boolean>) : RemoteTicketConnectGate
}
