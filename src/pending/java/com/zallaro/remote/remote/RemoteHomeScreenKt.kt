package com.zallaro.remote.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.zIndex
import com.zallaro.remote.chat.ChatSettingsUiState
import com.zallaro.remote.chat.InputBar
import com.zallaro.remote.rcp.OutgoingAttachment
import com.zallaro.remote.ui.components.chat.InputBarMenuInteractionShield
import com.zallaro.remote.ui.theme.DimTheme

/**
 * Picking this mode opens the objective dialog instead of switching at once. It is the only mode
 * sent with a non-null objective.
 */
internal const val GoalModeId = "goal"

// Session list of one project with the new-session input bar on top and the goal dialog.
@Composable
internal fun ProjectSessionHome(
    project: RemoteProjectUi,
    composer: NewSessionComposerUiState,
    loading: Boolean,
    connectingSessionKey: String,
    creating: Boolean,
    onOpenSession: (String, String, String, String) -> Unit,
    supportsAttachments: Boolean,
    onCreateSession: (String, String, String, List<OutgoingAttachment>, String, (Boolean) -> Unit) -> Unit,
    onLoadNewSessionComposer: (String, String, String) -> Unit,
    onSetNewSessionMode: (String, String, String, String?) -> Unit,
    onSetNewSessionToolPermission: (String, String, String) -> Unit,
    onSetNewSessionModel: (String, String, String, String) -> Unit,
    onSetNewSessionReasoning: (String, String, String) -> Unit,
    modifier: Modifier,
) {
    // Keyed on project.id, so switching projects resets the dialog text, while a config change
    // keeps it.
    var goalObjective by rememberSaveable(project.id) { mutableStateOf(composer.goalObjective) }
    var showingGoalDialog by rememberSaveable(project.id) { mutableStateOf(false) }
    // Not saveable. It is remeasured from the input bar's size on every layout, and resets to 0
    // for a new project.
    var bottomOverlayHeightPx by remember(project.id) { mutableStateOf(0) }
    var composerMenuInteractionShielded by remember(project.id) { mutableStateOf(false) }

    // The list keeps its last items clear of the input bar drawn over it.
    val bottomOverlayHeight = with(LocalDensity.current) { bottomOverlayHeightPx.toDp() }
    // Blocked while a creation is in flight, so one input cannot start two sessions.
    val inputEnabled = project.online && project.sessionsLoaded && !creating

    // Offline removes the input bar, so onSizeChanged stops firing. Zeroing here drops the list's
    // stale bottom padding.
    LaunchedEffect(project.online) {
        if (!project.online) {
            bottomOverlayHeightPx = 0
        }
    }

    // Reloads composer settings whenever the endpoint, project or workspace root hash changes.
    LaunchedEffect(project.endpointId, project.id, project.workspaceRootHash) {
        onLoadNewSessionComposer(project.endpointId, project.id, project.workspaceRootHash)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(DimTheme.colors.background),
    ) {
        ProjectSessionList(
            project,
            loading,
            connectingSessionKey,
            composerMenuInteractionShielded,
            onOpenSession,
            bottomOverlayHeight,
            modifier = Modifier.fillMaxSize(),
        )

        // Blocks touches on the list while a menu of the input bar is open.
        if (composerMenuInteractionShielded) {
            // zIndex 0.5 puts the shield above the list (default 0) but below the input bar (1),
            // so the bar's open menu still gets touches.
            InputBarMenuInteractionShield(
                Modifier
                    .fillMaxSize()
                    .zIndex(0.5f),
            )
        }

        if (project.online) {
            InputBar(
                onSend = { message, attachments ->
                    if (message.isNotBlank()) {
                        // Blank messages create nothing. The trailing completion callback ignores
                        // its result.
                        onCreateSession(
                            project.endpointId,
                            project.id,
                            message,
                            attachments,
                            composer.draft.clientMessageId,
                        ) { }
                    }
                    true
                },
                settings = ChatSettingsUiState(
                    loading = composer.loading,
                    currentModeId = composer.currentModeId,
                    toolApprovalMode = composer.toolApprovalMode,
                    selectedProviderId = composer.selectedProviderId,
                    selectedModelId = composer.selectedModelId,
                    reasoningEffort = composer.reasoningEffort,
                    goalObjective = composer.goalObjective,
                    providers = composer.providers,
                ),
                enabled = inputEnabled,
                placeholder = "在此工作空间开始新会话…",
                onRefreshSettings = {
                    onLoadNewSessionComposer(project.endpointId, project.id, project.workspaceRootHash)
                },
                onStop = {},
                onModeChange = { mode ->
                    if (mode == GoalModeId) {
                        // Reseeds from the composer each time, so an abandoned edit from an
                        // earlier opening is discarded.
                        goalObjective = composer.goalObjective
                        showingGoalDialog = true
                    } else {
                        // Non-goal modes carry no objective.
                        onSetNewSessionMode(project.endpointId, project.id, mode, null)
                    }
                },
                onToolPermissionChange = { mode ->
                    onSetNewSessionToolPermission(project.endpointId, project.id, mode)
                },
                onModelChange = { providerId, modelId ->
                    onSetNewSessionModel(project.endpointId, project.id, providerId, modelId)
                },
                onReasoningChange = { _, effort ->
                    onSetNewSessionReasoning(project.endpointId, project.id, effort)
                },
                onMenuInteractionShieldChange = { composerMenuInteractionShielded = it },
                supportsAttachments = supportsAttachments,
                showSettings = true,
                showStop = false,
                draftKey = "${project.endpointId}:${project.id}",
                draft = composer.draft,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { size -> bottomOverlayHeightPx = size.height }
                    .zIndex(1f),
            )
        }
    }

    if (showingGoalDialog) {
        // Dismissing or cancelling leaves the mode unchanged, because goal mode is only sent on
        // confirm.
        AlertDialog(
            onDismissRequest = { showingGoalDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val objective = goalObjective.trim()
                        if (objective.isNotBlank()) {
                            // The trimmed objective is sent. Whitespace-only input keeps the
                            // button disabled, since isNotBlank ignores whitespace.
                            onSetNewSessionMode(project.endpointId, project.id, GoalModeId, objective)
                            showingGoalDialog = false
                        }
                    },
                    enabled = goalObjective.isNotBlank(),
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showingGoalDialog = false }) {
                    Text("取消")
                }
            },
            title = { Text("设置目标") },
            text = {
                OutlinedTextField(
                    value = goalObjective,
                    onValueChange = { value -> goalObjective = value },
                    label = { Text("目标") },
                )
            },
        )
    }
}
