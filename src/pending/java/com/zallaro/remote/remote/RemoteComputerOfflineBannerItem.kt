package com.zallaro.remote.remote

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.i18n.mobileString

@Composable
private fun LazyItemScope.RemoteComputerOfflineBannerItem(
    state: RemoteHomeState.SignedIn,
    onSelectDevice: (RemoteDeviceUi) -> Unit
) {
    // Picks the first online device in list order. When none is online, the action text and the
    // action handler are both null together.
    val onlineDevice = state.devices.firstOrNull { it.online }
    RemoteOfflineBanner(
        title = mobileString("remote.offlineBannerTitle"),
        body = mobileString("remote.offlineHomeDescription"),
        actionText = onlineDevice?.let { mobileString("remote.switchOnlineComputer") },
        onAction = onlineDevice?.let { device -> { onSelectDevice(device) } },
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
    )
}
