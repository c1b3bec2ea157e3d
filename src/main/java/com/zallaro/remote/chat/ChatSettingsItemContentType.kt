/*
 * Reports a null content type for every item index it gets.
 */
package com.zallaro.remote.chat

private class ChatSettingsItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
