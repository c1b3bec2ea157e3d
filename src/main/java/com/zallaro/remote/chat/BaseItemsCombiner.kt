package com.zallaro.remote.chat

internal class BaseItemsCombiner {
    /**
     * Which pending sends render is decided against the room items alone, never the local items.
     */
    suspend operator fun invoke(
        roomItems: List<ChatItem>,
        pendingSends: List<PendingSend>,
        localItems: List<AnchoredChatItem>,
    ): List<ChatItem> {
        // Pending sends are merged into the room items first, then the local anchored items.
        val withPending = mergeAnchoredChatItems(roomItems, renderablePendingSends(pendingSends, roomItems))
        return mergeAnchoredChatItems(withPending, localItems)
    }
}
