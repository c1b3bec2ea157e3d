package com.zallaro.remote.data

/** Guidance for a failed ticket reconnect attempt. */
data class RemoteTicketRecoveryDecision(
    val action: RemoteTicketRecoveryAction,
    val retryAfterMillis: Long? = null,
)
