/*
 * Predicate that is true only for chat tool status items.
 */
package com.zallaro.remote.chat

private object ToolStatusFilter : (Any?) -> Boolean {
    override fun invoke(item: Any?): Boolean = item is ChatItem.ToolStatus
}
