package com.zallaro.remote.remote

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private const val REMOTE_LOGIN_PARTICLE_COUNT = 18

private const val REMOTE_LOGIN_PARTICLE_SEED = 0x51a7c3e2L

/**
 * About 1/30 s, roughly 30 frames per second.
 */
private const val REMOTE_LOGIN_FRAME_INTERVAL_NANOS = 33_333_334L

private const val UINT32_MASK = 0xffff_ffffL
/**
 * Equals 2^32, so a value masked with UINT32_MASK divided by it lands in 0..1; 0x8000_0000 gives
 * 0.5.
 */
private const val UINT32_MAX_FLOAT = 4_294_967_296f

@Composable
fun RemoteHomeScreen(
    onOpenSettings: () -> Unit,
    onOpenProject: (workspaceId: String, projectName: String) -> Unit,
    onOpenScanner: () -> Unit,
    onClaimPairCode: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RemoteHomeViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    Box(modifier = modifier.fillMaxSize()) {
        // Binding state to a local lets the branches smart-cast it, since a delegated property
        // can't be smart-cast.
        when (val value = state) {
            RemoteHomeState.Loading -> LoadingScreen(Modifier.fillMaxSize())
            is RemoteHomeState.SignedOut -> SignedOutScreen(
                state = value,
                onSignIn = viewModel::signIn,
                onOpenSettings = onOpenSettings,
                modifier = Modifier.fillMaxSize(),
            )
            is RemoteHomeState.SignedIn -> SignedInScreen(
                state = value,
                onLoadDeviceSessions = viewModel::loadDeviceSessions,
                onRefresh = viewModel::refresh,
                onClearError = viewModel::clearError,
                onOpenProject = onOpenProject,
                onOpenSettings = onOpenSettings,
                onOpenScanner = onOpenScanner,
                onClaimPairCode = onClaimPairCode,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Read once when this file's properties initialize, so a later change to the device time zone
 * isn't seen.
 */
private val sessionTimeZone: ZoneId = ZoneId.systemDefault()

private val sessionTimeHm = DateTimeFormatter.ofPattern("HH:mm")

private val sessionTimeMdHm = DateTimeFormatter.ofPattern("MM-dd HH:mm")

private val sessionTimeYmdHm = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
