/*
 * Maps a list index to the content type of the device at that index, throwing if the index is out
 * of range.
 */
package com.zallaro.remote.remote

private class MachineFilterRowContentTypeLookup(
    private val contentType: (RemoteDeviceUi) -> Any?,
    private val items: List<RemoteDeviceUi>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
