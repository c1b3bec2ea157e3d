/*
 * Turns a two-argument key function into an index-only one by passing the key function both the
 * index and items[index].
 */
package com.zallaro.remote.remote

private class RemoteProjectItemKey(
    private val key: (Int, RemoteProjectUi) -> Any,
    private val items: List<RemoteProjectUi>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
