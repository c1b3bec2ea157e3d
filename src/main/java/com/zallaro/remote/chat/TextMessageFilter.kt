/*
 * Predicate that is true only for chat text message items.
 */
package com.zallaro.remote.chat

private object TextMessageFilter : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = item is ChatItem.TextMessage
}
