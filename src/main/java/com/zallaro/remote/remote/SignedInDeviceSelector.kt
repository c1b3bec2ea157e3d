/*
 * Records a chosen device by writing its id into the shared selected-device state.
 */
package com.zallaro.remote.remote

import androidx.compose.runtime.MutableState

internal class SignedInDeviceSelector(
    private val selectedDeviceId: MutableState<String?>,
) : (RemoteDeviceUi) -> Unit {
    override fun invoke(device: RemoteDeviceUi) {
        selectedDeviceId.value = device.id
    }
}
