/*
 * Binds a replay's current execution state and status so steering-state reconciliation runs as a
 * pending-list transform.
 */
package com.zallaro.remote.chat

internal class LoadHistorySteeringReconcile(
    private val replay: ChatSessionReplay,
    private val replayStatus: String
) : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(pending: List<PendingSend>) =
        reconcileSteeringAfterAuthoritativeReplay(
            pending,
            replay.executionStateCurrent,
            replayStatus
        )
}
