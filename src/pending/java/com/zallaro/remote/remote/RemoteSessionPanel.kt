package com.zallaro.remote.remote

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zallaro.remote.rcp.OutgoingAttachment

@Composable
private fun RemoteSessionPanel(
    device: RemoteDeviceUi?,
    project: RemoteProjectUi?,
    state: RemoteHomeState.SignedIn,
    supportsNewSessionAttachments: (String, String) -> Boolean,
    onOpenSession: (String, String, String, String) -> Unit,
    onCreateSession: (String, String, String, List<OutgoingAttachment>, String, (Boolean) -> Unit) -> Unit,
    onLoadNewSessionComposer: (String, String, String) -> Unit,
    onSetNewSessionMode: (String, String, String, String) -> Unit,
    onSetNewSessionToolPermission: (String, String, String) -> Unit,
    onSetNewSessionModel: (String, String, String, String) -> Unit,
    onSetNewSessionReasoning: (String, String, String) -> Unit
) {
    // Device is checked first, so a missing device shows its message even when the project is also
    // missing.
    when {
        device == null -> EmptyRouteMessage("电脑不存在")
        project == null -> EmptyRouteMessage("工作空间不存在")
        else -> {
            // Composer state is keyed "endpointId:projectId", e.g. "e1:p7"; with no entry, a fresh
            // default NewSessionComposerUiState is used.
            val composerState = state.newSessionComposers["${project.endpointId}:${project.id}"] ?: NewSessionComposerUiState()
            ProjectSessionHome(
                project = project,
                composerState = composerState,
                loadingSessions = state.loadingSessionsDeviceId == device.id,
                sessionOpenLoadingKey = state.connectingSessionKey,
                creatingSession = state.creatingSessionProjectId == project.id,
                onOpenSession = onOpenSession,
                supportsAttachmentDraft = supportsNewSessionAttachments(project.computerId, project.endpointId),
                onSendDraft = onCreateSession,
                onLoadNewSessionComposer = onLoadNewSessionComposer,
                onSetNewSessionMode = onSetNewSessionMode,
                onSetNewSessionToolPermission = onSetNewSessionToolPermission,
                onSetNewSessionModel = onSetNewSessionModel,
                onSetNewSessionReasoning = onSetNewSessionReasoning,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}
