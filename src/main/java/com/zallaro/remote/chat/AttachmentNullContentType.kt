/*
 * Content type function that returns null for every attachment message.
 */
package com.zallaro.remote.chat

private object AttachmentNullContentType : (ChatItem.FileMessage) -> Nothing? {
    override fun invoke(item: ChatItem.FileMessage): Nothing? = null
}
