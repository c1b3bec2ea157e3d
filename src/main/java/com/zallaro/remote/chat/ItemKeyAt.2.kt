package com.zallaro.remote.chat

/**
 * Maps a list index to its key; the index must lie within items.
 */
internal fun <T> ItemKeyAt(keySelector: (T) -> Any, items: List<T>): (Int) -> Any = { index ->
    keySelector(items[index])
}
