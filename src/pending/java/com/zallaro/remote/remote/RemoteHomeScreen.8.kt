package com.zallaro.remote.remote

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.zallaro.remote.rcp.OutgoingAttachment
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimTopBar

// Finds the selected device and project, loads the project's sessions when they are missing,
// and lays out the top bar, error banner and project content.
@Composable
private fun SignedInProjectScreen(
    state: RemoteHomeState.SignedIn,
    deviceId: String,
    projectId: String,
    onBack: () -> Unit,
    onLoadDeviceSessions: (String) -> Unit,
    onRefreshDeviceSessions: (String) -> Unit,
    onOpenSession: (String, String, String, String) -> Unit,
    onCreateSession: (
        String,
        String,
        String,
        List<OutgoingAttachment>,
        String,
        (Boolean) -> Unit
    ) -> Unit,
    supportsNewSessionAttachments: (String, String) -> Boolean,
    onLoadNewSessionComposer: (String, String, String) -> Unit,
    onSetNewSessionMode: (String, String, String, String) -> Unit,
    onSetNewSessionToolPermission: (String, String, String) -> Unit,
    onSetNewSessionModel: (String, String, String, String) -> Unit,
    onSetNewSessionReasoning: (String, String, String) -> Unit,
    modifier: Modifier,
) {
    // Null when the id is no longer in the list; the screen still renders, with a fixed fallback
    // title and no subtitle or detail.
    val device = state.devices.firstOrNull { it.id == deviceId }
    val project = device?.projects?.firstOrNull { it.id == projectId }

    // Keys re-run the check whenever the device or project changes, its sessions finish loading, a
    // refresh ends, or the device's session load ends. Once sessionsLoaded turns true the effect
    // stops requesting, so each project triggers one load per missing state.
    LaunchedEffect(device?.id, project?.id, project?.sessionsLoaded, state.refreshing, state.loadingSessionsDeviceId) {
        // Skips the request while a full refresh is running or this device's sessions are already
        // loading, so the same load is not issued twice.
        if (device != null && project != null && !project.sessionsLoaded && !state.refreshing && state.loadingSessionsDeviceId != device.id) {
            onLoadDeviceSessions(device.id)
        }
    }

    DimScaffold(
        modifier = modifier,
        topBar = {
            DimTopBar(
                title = project?.let { displayTitle(it) } ?: "工作空间",
                subtitle = if (device != null && project != null) headerSubtitle(project, device) else null,
                actions = { topBarActions(onBack) },
            )
        },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            state.error?.let { ErrorBanner(it) }
            // weight(1f) gives the content all height left after the banner, which takes only what
            // it needs.
            SignedInProjectRefreshBox(
                state,
                device,
                project,
                {
                    // Pull-to-refresh does nothing when the device or project could not be found.
                    if (device != null && project != null) {
                        onRefreshDeviceSessions(device.id)
                    }
                },
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // An unknown device or project leaves the content area empty rather than showing a
                // detail for stale ids.
                if (device != null && project != null) {
                    // composerOptionsBusy is true while any project's composer options load, but
                    // composerOptionsLoading is true only for this project. With no saved
                    // selection, an empty agent id is passed to the attachment check.
                    HomeProjectDetail(
                        device = device,
                        project = project,
                        sessionOpenBusy = state.sessionOpenBusy,
                        composerOptionsBusy = state.loadingNewSessionComposerId != null,
                        newSessionBusy = state.newSessionBusy,
                        loadingSessions = state.loadingSessionsDeviceId == device.id,
                        newSessionError = state.newSessionError,
                        onOpen = { sessionId ->
                            onOpenSession(
                                device.id,
                                project.id,
                                project.name,
                                sessionId,
                            )
                        },
                        onCreate = { prompt, attachments, onResult ->
                            onCreateSession(
                                device.id,
                                project.id,
                                project.name,
                                attachments,
                                prompt,
                                onResult,
                            )
                        },
                        supportsAttachments = supportsNewSessionAttachments(
                            project.id,
                            state.newSessionSelection?.get(project.id)?.agentId.orEmpty(),
                        ),
                        composerOptions = state.newSessionComposerOptions?.get(project.id),
                        composerSelection = state.newSessionSelection?.get(project.id),
                        composerOptionsLoading = state.loadingNewSessionComposerId == project.id,
                        onLoadComposerOptions = {
                            onLoadNewSessionComposer(
                                device.id,
                                project.id,
                                project.name,
                            )
                        },
                        onSelectMode = { modeId ->
                            onSetNewSessionMode(
                                device.id,
                                project.id,
                                project.name,
                                modeId,
                            )
                        },
                        onSelectToolPermission = { option ->
                            onSetNewSessionToolPermission(
                                device.id,
                                project.id,
                                project.name,
                            )
                        },
                        onSelectModel = { modelId ->
                            onSetNewSessionModel(
                                device.id,
                                project.id,
                                project.name,
                                modelId,
                            )
                        },
                        onSelectReasoning = { variantId ->
                            onSetNewSessionReasoning(
                                device.id,
                                project.id,
                                project.name,
                            )
                        },
                    )
                }
            }
        }
    }
}
