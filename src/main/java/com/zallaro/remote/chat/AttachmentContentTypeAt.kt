/*
 * Adapts a per-item content type function to index lookup over attachments.
 */
package com.zallaro.remote.chat

private class AttachmentContentTypeAt(
    private val contentType: (ChatItem.FileMessage) -> Any?,
    private val items: List<ChatItem.FileMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
