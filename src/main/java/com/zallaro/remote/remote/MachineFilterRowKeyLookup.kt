/*
 * Maps a list index to the key of the device at that index, throwing if the index is out of range.
 */
package com.zallaro.remote.remote

private class MachineFilterRowKeyLookup(
    private val key: (RemoteDeviceUi) -> Any?,
    private val items: List<RemoteDeviceUi>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
