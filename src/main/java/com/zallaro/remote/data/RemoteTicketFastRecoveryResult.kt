package com.zallaro.remote.data

/** Outcome of fast ticket recovery, carrying retry guidance without hiding the cause. */
sealed interface RemoteTicketFastRecoveryResult<out T> {
    data class Connected<T>(val value: T) : RemoteTicketFastRecoveryResult<T>
    /**
     * Nothing with out T lets Stopped stand in for any result type.
     */
    data class Stopped(
        val decision: RemoteTicketRecoveryDecision,
        val error: Throwable,
    ) : RemoteTicketFastRecoveryResult<Nothing>
}
