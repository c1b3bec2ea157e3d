/*
 * Binds a replay's current execution state and status so sending-state reconciliation runs as a
 * pending-list transform.
 */
package com.zallaro.remote.chat

internal class LoadHistorySendingReconcile(
    private val replay: ChatSessionReplay,
    private val replayStatus: String
) : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(pending: List<PendingSend>) =
        reconcileSendingAfterAuthoritativeReplay(
            pending,
            replay.executionStateCurrent,
            replayStatus
        )
}
