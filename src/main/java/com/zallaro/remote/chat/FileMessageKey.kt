/*
 * Keys each attachment message by its id, ignoring its other fields.
 */
package com.zallaro.remote.chat

private object FileMessageKey : (ChatItem.FileMessage) -> Any {
    override fun invoke(item: ChatItem.FileMessage): Any = item.id
}
