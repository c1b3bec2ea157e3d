package com.zallaro.remote.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.theme.DimTheme

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun SignedInProjectRefreshBox(
    state: RemoteHomeState.SignedIn,
    device: RemoteDeviceUi?,
    project: RemoteProjectUi?,
    onRefresh: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val colors = DimTheme.colors
    val deviceId = device?.id
    // A null project counts as not loaded, so the pull indicator stays hidden during the first
    // load.
    val projectSessionsLoaded = project?.sessionsLoaded == true
    val refreshing = remoteProjectRefreshIndicatorActive(
        state = state,
        deviceId = deviceId,
        projectSessionsLoaded = projectSessionsLoaded,
    )
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing,
        onRefresh = onRefresh,
    )

    Box(
        modifier = modifier
            .background(colors.background)
            .pullRefresh(pullRefreshState),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // Drawn after the content so the indicator sits on top of it.
        PullRefreshIndicator(
            refreshing = refreshing,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = colors.surface,
            contentColor = colors.primary,
        )
    }
}

/**
 * True only when a device is known, the project's sessions have loaded at least once, and the
 * user-started session load targets this same device. A null id never matches, even when no load
 * is running.
 */
internal fun remoteProjectRefreshIndicatorActive(
    state: RemoteHomeState.SignedIn,
    deviceId: String?,
    projectSessionsLoaded: Boolean,
): Boolean =
    deviceId != null &&
        projectSessionsLoaded &&
        state.userLoadingSessionsDeviceId == deviceId

@Composable
private fun RemoteComputerHome(
    state: RemoteHomeState.SignedIn,
    selectedDeviceId: String?,
    onSelectDevice: (RemoteDeviceUi) -> Unit,
    onSelectProject: (RemoteProjectUi) -> Unit,
    modifier: Modifier,
) {
    // Fall back to the first device when the selected id is unknown
    val selectedDevice = state.devices.find { it.id == selectedDeviceId }
        ?: state.devices.firstOrNull()
    // A missing device gives an empty list rather than null.
    val projects = selectedDevice?.projects?.filter { it.isVisibleProjectProjection() }.orEmpty()
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(DimTheme.colors.background),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item(key = "machine-filter") {
            MachineFilterRow(
                devices = state.devices,
                selectedDeviceId = selectedDevice?.id,
                onSelectDevice = onSelectDevice,
            )
        }
        // The banner appears only for a selected device that is offline. Keying by device id gives
        // each offline device its own item.
        selectedDevice
            ?.takeUnless { it.online }
            ?.let { device ->
                item(key = "offline-device-banner:${device.id}") {
                    OfflineDeviceBanner(
                        state = state,
                        onSelectDevice = onSelectDevice,
                    )
                }
            }
        item(key = "sessions-header") {
            SessionsHeader()
        }
        when {
            // This branch must come before the empty-projects check, because a null device also
            // yields an empty project list.
            selectedDevice == null -> item(key = "empty-device-projects") {
                EmptyDeviceProjects(modifier = Modifier.fillMaxWidth())
            }

            projects.isEmpty() -> item(key = "empty-projects") {
                EmptyProjects(modifier = Modifier.fillMaxWidth())
            }

            else -> itemsIndexed(
                items = projects,
                key = { _, project -> project.id },
            ) { _, project ->
                ProjectRow(
                    proj = project,
                    onClick = { onSelectProject(project) },
                )
            }
        }
    }
}

@Composable
private fun MachineFilterRow(
    devices: List<RemoteDeviceUi>,
    selectedDeviceId: String?,
    onSelectDevice: (RemoteDeviceUi) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 37.dp),
        horizontalArrangement = Arrangement.spacedBy(26.dp),
    ) {
        // Device ids must be unique here, because Compose rejects duplicate keys in a lazy list.
        // The same applies to project ids below.
        items(devices, key = { it.id }) { device ->
            MachineFilterChip(
                device = device,
                selected = selectedDeviceId == device.id,
                onClick = { onSelectDevice(device) },
            )
        }
    }
}
