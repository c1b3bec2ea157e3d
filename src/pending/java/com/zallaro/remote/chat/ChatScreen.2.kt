package com.zallaro.remote.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.remoteSessionCacheId
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.components.chat.AskUserSheet
import com.zallaro.remote.ui.components.chat.InputBarMenuInteractionShield
import com.zallaro.remote.ui.components.chat.PermissionSheet
import com.zallaro.remote.ui.theme.DimTheme

@Composable
fun ChatScreen(
    computerId: String?,
    projectId: String?,
    endpointId: String,
    sessionId: String,
    routeLoading: Boolean = false,
    offlineReadOnly: Boolean = false,
    onOpenDrawer: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    viewModel: ChatViewModel = viewModel()
) {
    // Recomputed only when one of the four route keys changes, so the same session keeps one cache
    // id across recompositions.
    val sessionCacheId = remember(computerId, projectId, endpointId, sessionId) {
        remoteSessionCacheId(computerId, projectId, endpointId, sessionId)
    }
    // Keyed by route, not by offlineReadOnly. A new route starts from !offlineReadOnly, and later
    // flips of that flag go through the effect below rather than resetting the state.
    val liveConnectionEnabled = remember(computerId, projectId, endpointId, sessionId) {
        mutableStateOf(!offlineReadOnly)
    }
    LaunchedEffect(offlineReadOnly) {
        liveConnectionEnabled.value = retainChatLiveConnection(liveConnectionEnabled.value, offlineReadOnly)
    }

    // Re-keyed on the live flag, so turning live off disposes the current registration, and
    // turning it on registers again. On any key change the old registration is unregistered before
    // the new one is made.
    DisposableEffect(
        computerId,
        projectId,
        endpointId,
        sessionId,
        liveConnectionEnabled.value,
        viewModel
    ) {
        // Offline read-only chats are never registered, so onDispose has nothing to unregister
        // when this is null.
        val registration = if (liveConnectionEnabled.value) {
            viewModel.registerVisibleChat(computerId, projectId, endpointId, sessionId)
        } else {
            null
        }
        onDispose {
            registration?.let { viewModel.unregisterVisibleChat(it) }
        }
    }

    // Kept apart from the registration effect and not keyed on the live flag. The heartbeat is
    // flushed only when the route or view model changes or the screen leaves composition, not when
    // live mode toggles.
    DisposableEffect(computerId, projectId, endpointId, sessionId, viewModel) {
        onDispose {
            viewModel.flushVisibleSessionHeartbeat()
        }
    }

    // When bind reports that it applied nothing and the chat is live, the visible session is
    // replayed instead.
    LaunchedEffect(computerId, projectId, endpointId, sessionId, liveConnectionEnabled.value) {
        val applied = viewModel.bind(computerId, projectId, endpointId, sessionId, liveConnectionEnabled.value)
        if (!applied && liveConnectionEnabled.value) viewModel.replayVisibleSession()
    }

    val items by viewModel.items.collectAsStateWithLifecycle()
    val isRunning by viewModel.isRunning.collectAsStateWithLifecycle()
    val activeTurnClock by viewModel.activeTurnClock.collectAsStateWithLifecycle()
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val routeAvailability by viewModel.routeAvailability.collectAsStateWithLifecycle()
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    val connectionRetryAvailable by viewModel.connectionRetryAvailable.collectAsStateWithLifecycle()
    val title by viewModel.title.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val composerDraftRecovery by viewModel.composerDraftRecovery.collectAsStateWithLifecycle()
    val queuedSendEdit by viewModel.queuedSendEdit.collectAsStateWithLifecycle()
    val readOnly by viewModel.readOnly.collectAsStateWithLifecycle()
    val permissions by viewModel.permissions.collectAsStateWithLifecycle()
    val asks by viewModel.asks.collectAsStateWithLifecycle()
    val submittingPermissions by viewModel.submittingPermissions.collectAsStateWithLifecycle()
    val submittingAsks by viewModel.submittingAsks.collectAsStateWithLifecycle()
    val loadingHistory by viewModel.loadingHistory.collectAsStateWithLifecycle()
    val authoritativeReplayRevision by viewModel.authoritativeReplayRevision.collectAsStateWithLifecycle()
    val remoteHistoryAuthority by viewModel.remoteHistoryAuthority.collectAsStateWithLifecycle()
    val historyErrorMessage by viewModel.historyErrorMessage.collectAsStateWithLifecycle()
    val historyObservationPending by viewModel.historyObservationPending.collectAsStateWithLifecycle()
    val olderHistoryState by viewModel.olderHistoryState.collectAsStateWithLifecycle()
    val activeEndpointId by viewModel.activeEndpointId.collectAsStateWithLifecycle()
    val turnOutput by viewModel.turnOutput.collectAsStateWithLifecycle()
    val fileHistoryActionPending by viewModel.fileHistoryActionPending.collectAsStateWithLifecycle()
    val pendingSends by viewModel.pendingSends.collectAsStateWithLifecycle()
    val supportsSessionSteer by viewModel.supportsSessionSteer.collectAsStateWithLifecycle()
    // Only the first pending permission and ask are shown; the rest wait until these are resolved.
    val req = permissions.firstOrNull()
    val ask = asks.firstOrNull()

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val fileHistoryReviewOutput = remember { mutableStateOf<RcpTurnOutput?>(null) }
    val showComposerGoalObjectiveDialog = remember { mutableStateOf(false) }
    val pendingComposerGoalObjective = remember { mutableStateOf("") }
    val bottomOverlayHeightPx = remember { mutableStateOf(0) }
    // Reset per session, so a menu left open in one chat does not leave the shield up in the next.
    val composerMenuInteractionShielded = remember(sessionCacheId) { mutableStateOf(false) }
    val bottomOverlayHeight = with(LocalDensity.current) {
        bottomOverlayHeightPx.value.toDp()
    }

    val historyRecoveryNoticePhase = rememberChatRecoveryNoticePhase(
        sessionCacheId,
        connectionState,
        authoritativeReplayRevision,
        routeAvailability is ChatRouteAvailability.TerminalCached ||
            routeAvailability is ChatRouteAvailability.Removed ||
            historyErrorMessage != null
    )

    // Re-checked whenever the run or its revision changes, so an open review dialog can be closed
    // when its output goes stale.
    LaunchedEffect(turnOutput?.runId, turnOutput?.revision) {
        if (shouldDismissFileHistoryReview(fileHistoryReviewOutput.value, turnOutput)) {
            fileHistoryReviewOutput.value = null
        }
    }

    // Keyed by request id, so focus is cleared and the keyboard hidden once for each new request
    // rather than on every recomposition.
    LaunchedEffect(req?.requestId) {
        if (req == null) return@LaunchedEffect
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // The stop button and direct sends need both a live connection and the route's own endpoint
    // being the active one.
    val endpointIsCurrent =
        connectionState is ConnectionState.Connected && activeEndpointId == endpointId
    val terminalAvailability = routeAvailability as? ChatRouteAvailability.TerminalCached
    // Reconnecting still allows queueing. queueOnSend then holds the message while the endpoint is
    // not current or a turn is running.
    val canQueueSend =
        !offlineReadOnly &&
            terminalAvailability == null &&
            !readOnly &&
            (
                connectionState is ConnectionState.Connected ||
                    connectionState is ConnectionState.Reconnecting
            )

    // Only the newest progress item counts. It is split into running subagents and running
    // background tasks, and an empty split becomes null so that activity is not offered.
    val currentSubtaskProgress = items.filterIsInstance<ChatItem.SubtaskProgress>().lastOrNull()
    val subtaskProgress = currentSubtaskProgress
        ?.copy(tasks = currentSubtaskProgress.tasks.filter { it.kind == "subagent" && it.status == "running" })
        ?.takeIf { it.tasks.isNotEmpty() }
    val backgroundTaskProgress = currentSubtaskProgress
        ?.copy(tasks = currentSubtaskProgress.tasks.filter { it.kind == "background_task" && it.status == "running" })
        ?.takeIf { it.tasks.isNotEmpty() }
    val todoProjection = latestTodoProjectionForCurrentTurn(items)
    // Todos are shown only while a turn runs and at least one of them is unfinished.
    val todos = todoProjection?.todos?.takeIf { isRunning && it.any { task -> task.status != TodoStatus.COMPLETED } }
    val currentWorkflowProgress = items.filterIsInstance<ChatItem.WorkflowProgress>().lastOrNull()
    val workflowProgress = currentWorkflowProgress?.takeIf { it.status == "running" }
    val availableActivities = buildSet {
        if (todos != null) add(ComposerActivityKind.TODO)
        if (subtaskProgress != null) add(ComposerActivityKind.AGENT)
        if (workflowProgress != null) add(ComposerActivityKind.WORKFLOW)
        if (backgroundTaskProgress != null) add(ComposerActivityKind.BACKGROUND_TASK)
    }
    // Turn output with at least one file also reserves the activity strip inset; a null output
    // counts as 0 files.
    val hasActivityForComposer = availableActivities.isNotEmpty() ||
        (turnOutput?.let { remoteTurnOutputFileCount(it) } ?: 0L) > 0L
    // Restoring a saved selection waits until history has settled: nothing is loading or pending,
    // and there are items or the remote history is known to be empty.
    val activitySelection = rememberComposerActivitySelection(
        sessionKey = sessionCacheId,
        availableActivities = availableActivities,
        restoreEnabled = !loadingHistory &&
            !historyObservationPending &&
            (remoteHistoryAuthority == RemoteHistoryAuthority.EMPTY || items.isNotEmpty())
    )
    val sourceItemId = todoProjection?.sourceItemId?.takeIf { todos != null }
    // Progress items never appear in the timeline; they are shown in the live activity stack
    // instead.
    val visibleItems = items.mapNotNull { item ->
        when (item) {
            is ChatItem.SubtaskProgress -> null
            is ChatItem.WorkflowProgress -> null
            else -> item.hideTodoProjectionItem(sourceItemId)
        }
    }
    val cachedOfflineStatusMessage = terminalAvailability?.let { cached ->
        terminalCachedStatusMessage(cached.reason)
    }
    // A history error takes precedence; a connection error is passed only while a retry is
    // available.
    val descriptor = resolveChatPresentation(
        ChatPresentationInput(
            visibleItems.size,
            historyObservationPending,
            remoteHistoryAuthority,
            routeLoading,
            routeAvailability is ChatRouteAvailability.Recovering,
            loadingHistory,
            connectionState,
            endpointIsCurrent,
            offlineReadOnly || terminalAvailability != null,
            readOnly,
            historyErrorMessage ?: errorMessage.takeIf { connectionRetryAvailable },
            connectionRetryAvailable,
            historyRecoveryNoticePhase,
            terminalAvailability?.reason,
            cachedOfflineStatusMessage
        )
    )
    // Each status goes to exactly one place: the title subtitle or the persistent bar below it.
    val navigationStatus = descriptor.topStatus?.takeIf { chatStatusUsesNavigationTitle(it.kind) }
    val persistentStatus = descriptor.topStatus?.takeIf { !chatStatusUsesNavigationTitle(it.kind) }
    val mountMessageList = descriptor.content == ChatContentPresentation.TIMELINE

    Box(modifier = Modifier.fillMaxSize()) {
        DimScaffold(
            topBar = {
                Column {
                    // A null or blank title falls back to the fixed label.
                    DimTopBar(
                        title = title?.takeIf { it.isNotBlank() } ?: "会话",
                        subtitle = navigationStatus?.let { status -> { ChatStatusIcon(status) } },
                        navigationIcon = { ChatNavigationButton(onBack = onBack, onOpenDrawer = onOpenDrawer) }
                    )
                    persistentStatus?.let { status ->
                        ChatTopStatusBar(
                            status = status,
                            onRetry = viewModel::retry
                        )
                    }
                }
            }
        ) {
            if (mountMessageList) {
                // Null ids render as the text "null" in this key, so distinct routes still get
                // distinct keys.
                MessageList(
                    chatKey = "$computerId:$projectId:$endpointId:$sessionId",
                    inputBatchKey = sessionCacheId,
                    items = visibleItems,
                    turnOutput = turnOutput,
                    fileHistoryActionPending = fileHistoryActionPending,
                    isRunning = isRunning,
                    activeTurnClock = activeTurnClock,
                    olderHistoryState = olderHistoryState,
                    scrollCommands = viewModel.scrollToBottom,
                    onLoadOlder = viewModel::loadOlder,
                    onScrolled = viewModel::onScrolled,
                    onTap = viewModel::onTap,
                    onReset = viewModel::onReset,
                    onBottom = viewModel::onBottom,
                    onTop = viewModel::onTop,
                    bottomOverlayInset = bottomOverlayHeight,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                ChatContentPlaceholder(
                    presentation = descriptor,
                    onRetry = viewModel::retry,
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            // Drawn at zIndex 0.5, above the content and below the bottom overlay at 1, so it
            // blocks taps on the list but not on the composer menu.
            if (composerMenuInteractionShielded.value) {
                InputBarMenuInteractionShield(modifier = Modifier.fillMaxSize().zIndex(0.5f))
            }

            // Runs again whenever any of the three error values changes, and retries each time
            // while a retry is available.
            LaunchedEffect(errorMessage, connectionRetryAvailable, historyErrorMessage) {
                if (connectionRetryAvailable) {
                    viewModel.retry()
                }
            }

            // The snackbar covers only errors not already shown by the retry path, the history
            // error or the terminal cached state.
            val snackbarMessage = errorMessage?.takeIf {
                !connectionRetryAvailable && historyErrorMessage == null && terminalAvailability == null
            }
            if (snackbarMessage != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = DimTheme.spacing.md)
                        .padding(bottom = bottomOverlayHeight + DimTheme.spacing.md)
                ) {
                    DimSnackbar(snackbarMessage, variant = DimSnackbarVariant.Destructive)
                }
            }

            // Bottom overlay; its measured height insets the message list and the snackbar.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .onSizeChanged { bottomOverlayHeightPx.value = it.height }
                    .zIndex(1f)
            ) {
                Spacer(modifier = Modifier.height(DimTheme.spacing.md))
                FollowUpQueuePanel(
                    entries = pendingSends,
                    sessionSteerSupported = supportsSessionSteer,
                    editingClientId = queuedSendEdit?.clientId,
                    onEdit = viewModel::onEditQueued,
                    onCancel = viewModel::onCancelQueued,
                    onSteer = viewModel::onSendQueued
                )
                LiveActivityStack(
                    subtaskProgress,
                    backgroundTaskProgress,
                    todos,
                    workflowProgress,
                    turnOutput,
                    fileHistoryActionPending,
                    activitySelection.expandedKind(sessionCacheId),
                    { kind, expanded -> activitySelection.setExpanded(sessionCacheId, kind, expanded) },
                    { output -> fileHistoryReviewOutput.value = output },
                    viewModel::onToggleActivity
                )
                if (descriptor.composer == ChatComposerPresentation.OFFLINE_NOTICE) {
                    OfflineChatComposerNotice()
                } else {
                    // Send carries the client id of the queued entry being edited, or null when
                    // none is being edited.
                    InputBar(
                        onSend = { text, attachments -> viewModel.send(text, attachments, queuedSendEdit?.clientId) },
                        settings = settings,
                        canSend = descriptor.composer == ChatComposerPresentation.LIVE && canQueueSend,
                        showStop = isRunning && endpointIsCurrent,
                        queueOnSend = canQueueSend && (!endpointIsCurrent || isRunning),
                        onStop = viewModel::onStop,
                        onSteer = viewModel::onSteer,
                        onSteerQueued = viewModel::onSteer,
                        onModeChange = { mode ->
                            if (mode == "goal") {
                                // Goal mode is not applied yet. The dialog opens prefilled with
                                // the current objective, or empty when there is none.
                                pendingComposerGoalObjective.value = settings.goalObjective.orEmpty()
                                showComposerGoalObjectiveDialog.value = true
                            } else {
                                viewModel.setMode(mode)
                            }
                        },
                        onThinkingChange = viewModel::setThinking,
                        onInteractionChange = viewModel::setModel,
                        onPermissionModeChange = viewModel::setPermissionMode,
                        onMenuExpandedChange = { expanded -> composerMenuInteractionShielded.value = expanded },
                        draftRecoveryRequest = composerDraftRecovery,
                        onDraftRecoveryHandled = viewModel::onDraftRecoveryHandled,
                        editingQueuedSend = queuedSendEdit != null,
                        onCancelQueuedEdit = { viewModel.onEditQueued(null) },
                        composerInputBatchKey = sessionCacheId,
                        activityStripInset = if (hasActivityForComposer) DimTheme.spacing.xs else null
                    )
                }
            }
        }

        // On confirm the objective is set before the mode switches to goal; dismissing leaves the
        // mode unchanged.
        if (showComposerGoalObjectiveDialog.value) {
            GoalObjectiveDialog(
                objective = pendingComposerGoalObjective.value,
                onObjectiveChange = { pendingComposerGoalObjective.value = it },
                onConfirm = { objective ->
                    showComposerGoalObjectiveDialog.value = false
                    viewModel.setGoalObjective(objective)
                    viewModel.setMode("goal")
                },
                onDismiss = { showComposerGoalObjectiveDialog.value = false }
            )
        }

        // A permission request takes precedence; the ask sheet appears only when no permission is
        // pending.
        if (req != null) {
            PermissionSheet(
                request = req,
                submitting = req.requestId in submittingPermissions,
                onAllow = { viewModel.approvePermission(req.requestId) },
                onAlwaysAllow = { viewModel.approveAlwaysPermission(req.requestId) },
                onDeny = { viewModel.denyPermission(req.requestId) }
            )
        } else if (ask != null) {
            AskUserSheet(
                event = ask,
                submitting = ask.askId in submittingAsks,
                onCancel = { viewModel.cancelAsk(ask.askId) },
                onSubmit = { answers -> viewModel.answerAsk(ask.askId, answers) }
            )
        }

        // Diffs are loaded against the anchor message of the output that opened the dialog.
        fileHistoryReviewOutput.value?.let { output ->
            FileHistoryReviewDialog(
                output = output,
                onLoadDiff = { path ->
                    viewModel.loadFileHistoryDiff(output.anchorMessageId, path)
                },
                onDismiss = { fileHistoryReviewOutput.value = null }
            )
        }
    }
}
