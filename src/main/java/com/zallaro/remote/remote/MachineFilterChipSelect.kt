/*
 * Binds one device to a selection callback, so that invoking it reports that device.
 */
package com.zallaro.remote.remote

private class MachineFilterChipSelect(
    private val onSelectDevice: (RemoteDeviceUi) -> Unit,
    private val device: RemoteDeviceUi,
) : () -> Unit {
    override fun invoke() {
        onSelectDevice(device)
    }
}
