package com.zallaro.remote.chat

/**
 * Maps a list index to its content type; the index must lie within items.
 */
internal fun <T> ItemContentTypeAt(
    contentTypeSelector: (T) -> Any?,
    items: List<T>,
): (Int) -> Any? = { index ->
    contentTypeSelector(items[index])
}
