package com.zallaro.remote.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.delay

// Session settings screen: binds the chat view model, asks for the settings once
// connected, shows status and error messages and the confirmation dialogs.
@Composable
fun ChatSettingsScreen(
    computerId: String? = null,
    projectId: String? = null,
    endpointId: String,
    sessionId: String,
    onBack: () -> Unit,
    viewModel: ChatViewModel = viewModel(),
) {
    val state by viewModel.settings.collectAsStateWithLifecycle()
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    // Keyed on the session identity, so opening a different session resets these flags and
    // dialogs, and its settings are requested again.
    var requestedSettings by remember(computerId, projectId, endpointId, sessionId) { mutableStateOf(false) }
    var confirmFullAccess by remember(computerId, projectId, endpointId, sessionId) { mutableStateOf(false) }
    var showGoalObjectiveDialog by remember(computerId, projectId, endpointId, sessionId) { mutableStateOf(false) }
    var pendingGoalObjective by remember(computerId, projectId, endpointId, sessionId) { mutableStateOf("") }

    val connected = connectionState is ConnectionState.Connected
    val waitingForConnection = connectionState is ConnectionState.Connecting ||
        connectionState is ConnectionState.Reconnecting

    LaunchedEffect(computerId, projectId, endpointId, sessionId) {
        viewModel.bind(computerId, projectId, endpointId, sessionId)
    }

    // Request the settings only once per session after the connection is up.
    LaunchedEffect(connected, computerId, projectId, endpointId, sessionId) {
        // Because the effect is keyed on connected, it reruns after a reconnect. The flag keeps
        // that to one automatic request per session.
        if (connected && !requestedSettings) {
            // Set before the call, so a recomposition during the request cannot start a second
            // one.
            requestedSettings = true
            viewModel.openSettings()
        }
    }

    // Errors disappear on their own after three seconds.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null) {
            // A new message restarts the effect, so each message gets its own full three seconds
            // before it is cleared.
            delay(3000L)
            viewModel.clearError()
        }
    }

    Box(Modifier.fillMaxSize()) {
        DimScaffold(
            topBar = {
                DimTopBar(
                    "会话设置",
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                )
            },
        ) {
            ChatSettingsBody(
                state,
                connected,
                waitingForConnection,
                {
                    // A manual refresh also counts as the request, so a later connection does not
                    // trigger a duplicate automatic one.
                    requestedSettings = true
                    viewModel.openSettings()
                },
                { mode ->
                    if (mode == "goal") {
                        // Goal mode is not applied directly. The dialog opens prefilled with the
                        // current objective, and the mode changes only on confirm.
                        pendingGoalObjective = state.goalObjective.orEmpty()
                        showGoalObjectiveDialog = true
                    } else {
                        viewModel.setMode(mode)
                    }
                },
                { permission ->
                    if (permission == "auto" && state.toolPermission != "auto") {
                        confirmFullAccess = true
                    } else {
                        viewModel.setToolPermission(permission)
                    }
                },
                { providerId, modelId -> viewModel.setModel(providerId, modelId) },
                { key, value -> viewModel.setOption(key, value) },
                { name, value -> viewModel.setEnvironment(name, value) },
                Modifier.fillMaxSize(),
            )
        }

        // An error outranks the connection status. When connected with no error there is no
        // snackbar.
        val statusMessage = when {
            errorMessage != null -> errorMessage
            connectionState is ConnectionState.Connecting -> "连接中…"
            connectionState is ConnectionState.Reconnecting -> mobileString("remote.recoveryInProgress")
            !connected -> "当前未连接"
            else -> null
        }
        if (statusMessage != null) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(DimTheme.spacing.md)
            ) {
                DimSnackbar(statusMessage, variant = DimSnackbarVariant.Destructive)
            }
        }

        if (confirmFullAccess) {
            FullAccessPermissionDialog(
                {
                    confirmFullAccess = false
                    viewModel.setToolPermission("auto")
                },
                { confirmFullAccess = false },
            )
        }

        if (showGoalObjectiveDialog) {
            GoalObjectiveDialog(
                pendingGoalObjective,
                { pendingGoalObjective = it },
                { objective ->
                    showGoalObjectiveDialog = false
                    // The objective is sent before the mode. Cancelling the dialog sends neither.
                    viewModel.setGoalObjective(objective)
                    viewModel.setMode("goal")
                },
                { showGoalObjectiveDialog = false },
            )
        }
    }
}
