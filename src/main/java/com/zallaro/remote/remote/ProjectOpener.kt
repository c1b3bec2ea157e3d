/*
 * Turns a project choice into onOpenProject(device id, project id) calls.
 */
package com.zallaro.remote.remote

internal class ProjectOpener(
    private val selectedDevice: RemoteDeviceUi?,
    private val onOpenProject: (String, String) -> Unit,
) : (RemoteProjectUi) -> Unit {
    override fun invoke(project: RemoteProjectUi) {
        // Ignored entirely when no device is selected.
        selectedDevice?.let { device -> onOpenProject(device.id, project.id) }
    }
}
