/*
 * Holds the room items so pending sends can be reconciled against them as a list transform.
 */
package com.zallaro.remote.chat

internal class LoadHistoryRoomReconcile(
    private val nextRoomItems: List<ChatItem>
) : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(pending: List<PendingSend>) =
        reconcilePendingWithRoom(pending, nextRoomItems)
}
