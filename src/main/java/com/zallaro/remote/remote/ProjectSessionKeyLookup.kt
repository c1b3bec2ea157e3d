/*
 * Maps a list index to the key of the session at that index, throwing if the index is out of
 * range.
 */
package com.zallaro.remote.remote

private class ProjectSessionKeyLookup(
    private val key: (RemoteSessionUi) -> Any?,
    private val items: List<RemoteSessionUi>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
