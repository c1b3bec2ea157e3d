/*
 * Turns a per-entry content-type selector into an index lookup over a list; the generic function
 * builds the same mapping for any element type.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpFileHistoryEntry

class ItemContentTypeAt(
    private val contentType: (RcpFileHistoryEntry) -> Any?,
    private val items: List<RcpFileHistoryEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

internal fun <T> ItemContentTypeAt(
    contentTypeSelector: (T) -> Any?,
    items: List<T>,
): (Int) -> Any? = { index ->
    contentTypeSelector(items[index])
}
