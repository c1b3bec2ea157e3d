/*
 * Draws the machine filter row from the signed-in state's device list.
 */
package com.zallaro.remote.remote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class RemoteComputerHomeItem(
    private val state: RemoteHomeState.SignedIn,
    private val selectedDevice: RemoteDeviceUi?,
    private val onSelectDevice: (RemoteDeviceUi) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MachineFilterRow(
            devices = state.devices,
            selectedDeviceId = selectedDevice?.id,
            onSelectDevice = onSelectDevice,
        )
    }
}
