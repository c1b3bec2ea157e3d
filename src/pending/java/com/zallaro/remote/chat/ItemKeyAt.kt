package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpFileHistoryEntry

class ItemKeyAt(
    private val key: (RcpFileHistoryEntry) -> Any,
    private val items: List<RcpFileHistoryEntry>,
) : (Int) -> Any {
    /**
     * Maps an index to the entry's key. Throws if index is out of range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
