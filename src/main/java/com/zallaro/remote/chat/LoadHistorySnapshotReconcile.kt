/*
 * Reconciles pending sends against the replay's message snapshots, as a reusable list transform.
 */
package com.zallaro.remote.chat

internal class LoadHistorySnapshotReconcile(
    private val replay: ChatSessionReplay
) : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(pending: List<PendingSend>) =
        reconcilePendingWithSnapshots(pending, replay.messages)
}
