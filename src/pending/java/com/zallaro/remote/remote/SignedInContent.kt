package com.zallaro.remote.remote

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.zallaro.remote.settings.ComputerPairingContent
import com.zallaro.remote.ui.components.DimSpinner

@Composable
internal fun SignedInContent(
    signedIn: RemoteHomeState.SignedIn,
    onOpenScanner: () -> Unit,
    onClaimPairCode: (String) -> Unit,
    selectedDevice: RemoteDeviceUi?,
    selectedDeviceId: MutableState<String?>,
    onOpenProject: (String, String) -> Unit,
) {
    // The spinner shows only while the first load runs; once devices exist, a refresh keeps the
    // list visible.
    if (signedIn.refreshing && signedIn.devices.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            DimSpinner()
        }
    } else if (signedIn.devices.isEmpty()) {
        // No devices and not refreshing: offer pairing rather than an empty list.
        ComputerPairingContent(
            signedIn,
            onOpenScanner,
            onClaimPairCode,
            Modifier.fillMaxSize(),
            null,
        )
    } else {
        // Keyed on the state object, so the same callback instance is reused across
        // recompositions.
        val onSelectDevice = remember(selectedDeviceId) { SignedInDeviceSelector(selectedDeviceId) }
        RemoteComputerHome(
            signedIn,
            selectedDevice?.id,
            onSelectDevice,
            ProjectOpener(selectedDevice, onOpenProject),
            Modifier.fillMaxSize(),
        )
    }
}
