package com.zallaro.remote.remote

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallaro.remote.ui.components.DimScaffold

/**
 * Picks a screen from the view model's auth state. deviceId and projectId only seed the signed-in
 * screen; the loading and signed-out screens never see them.
 */
@Composable
fun RemoteProjectScreen(
    deviceId: String,
    projectId: String,
    onBack: () -> Unit,
    onOpenSession: (deviceId: String, projectId: String, deviceSessionId: String, title: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RemoteHomeViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // fillMaxSize is applied once here so every branch fills the same area.
    val forwardedModifier = modifier.fillMaxSize()

    // The delegated `state` cannot be smart-cast, so it is bound to a local val; this lets the
    // SignedIn branch pass `screenState` as RemoteHomeState.SignedIn.
    when (val screenState = state) {
        RemoteHomeState.Loading -> LoadingScreen(forwardedModifier)

        is RemoteHomeState.SignedOut -> SignedOutProjectScreen(
            onBack = onBack,
            modifier = forwardedModifier,
        )

        is RemoteHomeState.SignedIn -> SignedInProjectScreen(
            state = screenState,
            initialDeviceId = deviceId,
            initialProjectId = projectId,
            onBack = onBack,
            onLoadSessions = viewModel::loadDeviceSessions,
            onRefreshSessions = viewModel::refreshDeviceSessions,
            onOpenSession = onOpenSession,
            onCreateSession = viewModel::createSessionInProject,
            supportsNewSessionAttachments = viewModel::supportsNewSessionAttachments,
            onLoadNewSessionComposer = viewModel::loadNewSessionComposer,
            onNewSessionModeSelected = viewModel::setNewSessionMode,
            onNewSessionToolPermissionSelected = viewModel::setNewSessionToolPermission,
            onNewSessionModelSelected = viewModel::setNewSessionModel,
            onNewSessionReasoningSelected = viewModel::setNewSessionReasoning,
            modifier = forwardedModifier,
        )
    }
}

// Scaffold with a centered progress indicator while the remote state is loading.
@Composable
private fun LoadingScreen(modifier: Modifier) {
    // The top bar is empty and no onBack reaches this screen, so there is no back action while
    // loading.
    DimScaffold(
        modifier = modifier,
        topBar = {},
    ) { padding ->
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
}

@Composable
private fun SignedOutScreen(
    state: RemoteHomeState.SignedOut,
    onSignIn: () -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier,
) {
    SignedOutContent(state, onSignIn, onOpenSettings, modifier)
}
