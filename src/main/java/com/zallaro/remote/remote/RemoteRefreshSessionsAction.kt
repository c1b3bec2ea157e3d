/*
 * Zero-argument action that asks for a refresh of one device's sessions, identified by the device
 * id.
 */
package com.zallaro.remote.remote

private class RemoteRefreshSessionsAction(
    private val device: RemoteDeviceUi?,
    private val project: RemoteProjectUi?,
    private val onRefreshDeviceSessions: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        val targetDevice = device
        val targetProject = project
        // Both must be non-null. A null project skips the refresh, even though only the device id
        // is passed on.
        if (targetDevice != null && targetProject != null) {
            onRefreshDeviceSessions(targetDevice.id)
        }
    }
}
