/*
 * Draws the filter chip for the device at a list index and marks it selected when its id equals
 * the chosen id.
 */
package com.zallaro.remote.remote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class MachineFilterRowItem(
    private val items: List<RemoteDeviceUi>,
    private val selectedDeviceId: String?,
    private val onSelectDevice: (RemoteDeviceUi) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val device = items[i]
        MachineFilterChip(
            device = device,
            selected = device.id == selectedDeviceId,
            onClick = { onSelectDevice(device) },
        )
    }
}
