/*
 * Yields a device's id unchanged as the string key for that device.
 */
package com.zallaro.remote.remote

private object MachineFilterRowKey : (RemoteDeviceUi) -> String {
    override fun invoke(it: RemoteDeviceUi): String = it.id
}
