/*
 * Maps a list index to the content type of the session at that index, throwing if the index is out
 * of range.
 */
package com.zallaro.remote.remote

private class ProjectSessionContentTypeLookup(
    private val contentType: (RemoteSessionUi) -> Any?,
    private val items: List<RemoteSessionUi>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
