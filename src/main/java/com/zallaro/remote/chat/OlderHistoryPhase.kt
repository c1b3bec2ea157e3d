/*
 * Sealed set of four load phases: idle, loading by request id, ready with a settlement, or failed
 * with a request id and message.
 */
package com.zallaro.remote.chat

sealed interface OlderHistoryPhase {
    data object Idle : OlderHistoryPhase
    data class Loading(
        val requestId: Long,
    ) : OlderHistoryPhase
    data class Ready(
        val settlement: OlderHistorySettlement,
    ) : OlderHistoryPhase
    data class Failed(
        val requestId: Long,
        val message: String,
    ) : OlderHistoryPhase
}
