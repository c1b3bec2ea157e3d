/*
 * Turns an item-based key function into an index-based one over attachments.
 */
package com.zallaro.remote.chat

private class AttachmentKeyAt(
    private val key: (ChatItem.FileMessage) -> Any,
    private val items: List<ChatItem.FileMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
