/*
 * Turns a per-entry key selector into an index lookup; with FileHistoryKey, an entry at path a.txt
 * yields "file:a.txt".
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpFileHistoryEntry

class ItemKeyAt(
    private val key: (RcpFileHistoryEntry) -> Any,
    private val items: List<RcpFileHistoryEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

internal fun <T> ItemKeyAt(keySelector: (T) -> Any, items: List<T>): (Int) -> Any = { index ->
    keySelector(items[index])
}
