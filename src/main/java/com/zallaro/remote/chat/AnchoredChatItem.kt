/*
 * Pairs a chat item with an optional anchor item id; appendWhenAnchorMissing defaults to true.
 */
package com.zallaro.remote.chat

data class AnchoredChatItem(
    val item: ChatItem,
    val anchorItemId: String?,
    val appendWhenAnchorMissing: Boolean = true,
)
