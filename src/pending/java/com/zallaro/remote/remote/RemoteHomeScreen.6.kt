package com.zallaro.remote.remote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.delay

// The signed-in screen keeps the selected device and notice state, runs its effects and lays
// out the scaffold, top bar, refresh area and snackbar.
// SignedInHomeRefreshBox and remotePreferredDeviceId are declared elsewhere in this file.
@Composable
private fun SignedInScreen(
    signedIn: RemoteHomeState.SignedIn,
    onLoadDeviceSessions: (String) -> Unit,
    onRefresh: () -> Unit,
    onClearError: (String) -> Unit,
    onOpenProject: (String, String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenScanner: () -> Unit,
    onClaimPairCode: (String) -> Unit,
    modifier: Modifier,
) {
    // Saveable so the chosen device survives recreation; the notice below is plain remember and is
    // lost on recreation.
    var selectedDeviceId by rememberSaveable { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Resolved on every composition, so the device is found before the effect below stores the
    // choice, including when the saved id no longer matches any device.
    val activeSelectedDeviceId = remotePreferredDeviceId(signedIn.devices, selectedDeviceId)
    val device = signedIn.devices.firstOrNull { it.id == activeSelectedDeviceId }

    LaunchedEffect(signedIn.devices) {
        // Writes the resolved id back, so the saved selection follows the current device list.
        selectedDeviceId = remotePreferredDeviceId(signedIn.devices, selectedDeviceId)
    }

    // Loads sessions for the selected device while any of its projects has none loaded yet.
    LaunchedEffect(
        device?.id,
        signedIn.refreshing,
        signedIn.loadingSessionsDeviceId,
        device
            ?.projects
            ?.joinToString(separator = "|") { project ->
                "${project.id}:${project.sessionsLoaded}:${project.sessions.size}"
            },
    ) {
        val selected = device ?: return@LaunchedEffect
        // Skips while a refresh runs or this device's sessions are already loading, so no
        // duplicate request is made. The joined project key restarts the effect once loading
        // finishes or projects change.
        if (signedIn.refreshing || signedIn.loadingSessionsDeviceId == selected.id) {
            return@LaunchedEffect
        }
        if (selected.projects.any { project -> !project.sessionsLoaded }) {
            onLoadDeviceSessions(selected.id)
        }
    }

    // Shows the error as a notice, then clears it unless a newer notice replaced it meanwhile.
    LaunchedEffect(signedIn.error) {
        val message = signedIn.error ?: return@LaunchedEffect
        notice = message
        // A new error cancels this wait by restarting the effect, so only the latest message is
        // cleared.
        delay(2_400)
        if (notice == message) {
            notice = null
            // Clears the error upstream only after the notice it produced has been hidden.
            onClearError(message)
        }
    }

    DimScaffold(
        modifier = modifier,
        topBar = {
            DimTopBar(
                title = "Remote",
                actions = { signedInTopBarActions(onOpenSettings = onOpenSettings) },
            )
        },
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // weight(1f) gives the refresh area all the column height left over.
                SignedInHomeRefreshBox(
                    signedIn = signedIn,
                    onRefresh = onRefresh,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    signedInRefreshContent(
                        signedIn = signedIn,
                        onOpenScanner = onOpenScanner,
                        onClaimPairCode = onClaimPairCode,
                        device = device,
                        selectedDeviceId = selectedDeviceId,
                        onOpenProject = onOpenProject,
                    )
                }
            }
            // Drawn after the column inside the Box, so it sits over the content at the bottom.
            notice?.let { message ->
                DimSnackbar(
                    message = message,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.md),
                    variant = DimSnackbarVariant.Destructive,
                )
            }
        }
    }
}
