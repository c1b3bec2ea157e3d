/*
 * Renders one remote chat session and its settings page with Jetpack Compose, on top of a shared
 * ChatViewModel. ChatScreen binds the view model to the four route ids and collects its state
 * flows. It folds those facts through resolveChatPresentation into one ChatPresentationState,
 * which picks the message list or a placeholder, a title status or a status bar, and the composer
 * mode. rememberChatRecoveryNoticePhase runs nextChatRecoveryNoticePhase as a small state machine,
 * turning a reconnect into a delayed recovering notice and then a brief recovered notice. The
 * to-do helpers lift the current turn's latest to-do list out of the timeline so it shows once, in
 * the activity stack. ChatSettingsScreen binds the same view model, asks for settings once
 * connected, and builds a keyed lazy list of mode, model, reasoning, service-tier and permission
 * sections.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.LinkUnavailableReason
import com.zallaro.remote.data.remoteSessionCacheId
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.rcp.RemoteModelDescriptor
import com.zallaro.remote.rcp.RemoteModelProvider
import com.zallaro.remote.rcp.RemoteModelReasoningCapability
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimDialog
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimListItem
import com.zallaro.remote.ui.components.DimMiddleEllipsisText
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimTextField
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.components.chat.AskUserSheet
import com.zallaro.remote.ui.components.chat.InputBarMenuInteractionShield
import com.zallaro.remote.ui.components.chat.PermissionSheet
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.delay

/**
 * Milliseconds a reconnect may stay unresolved before the Waiting phase turns into Recovering. A
 * replay that lands within 800 ms moves Waiting straight to Hidden, so the user never sees a
 * notice for a quick blip.
 */
private const val CHAT_RECOVERY_NOTICE_DELAY_MS = 800L

/**
 * Milliseconds the Recovered phase is held before SuccessElapsed returns it to Hidden, so the
 * success check mark shows only briefly.
 */
private const val CHAT_RECOVERY_SUCCESS_DURATION_MS = 800L

/**
 * Top-bar title used whenever the view model's title is null or blank.
 */
private const val SESSION_TITLE_FALLBACK = "会话"

/**
 * Holds which composer activity panel is expanded, saved through the state's Saver so it survives
 * recreation. SideEffect runs after every successful composition, so reconcileVisibleKinds always
 * sees the current session key, the kinds that have content right now, and whether the history
 * projection has settled. ChatScreen counts the projection as settled when no history is loading,
 * no observation is pending, and the remote history is either authoritatively empty or already has
 * items.
 */
@Composable
internal fun rememberComposerActivitySelection(
    sessionKey: String,
    visibleKinds: Set<ComposerActivityKind>,
    projectionSettled: Boolean,
): ComposerActivitySelectionState {
    val selection = rememberSaveable(saver = ComposerActivitySelectionState.Saver) { ComposerActivitySelectionState.empty() }
    SideEffect { selection.reconcileVisibleKinds(sessionKey, visibleKinds, projectionSettled) }
    return selection
}

/**
 * Drives the chat for one route. It derives a cache id from the route ids, registers the chat as
 * visible while live connection is on, and binds the view model. It then collects every state flow
 * and reduces them through resolveChatPresentation into one descriptor, which chooses message list
 * or placeholder, title status or status bar, and composer mode. Dialogs and sheets are composed
 * after the scaffold inside the outer Box, so they draw above it.
 */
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
    onOpenSettings: (() -> Unit)? = null,
    viewModel: ChatViewModel = viewModel()
) {
    // Recomputed only when a route id changes. The cache id keys the composer draft, the activity
    // selection, the menu shield and the recovery notice, so switching sessions resets all of them
    // together.
    val sessionCacheId = remember(computerId, projectId, endpointId, sessionId) {
        remoteSessionCacheId(computerId, projectId, endpointId, sessionId)
    }
    // Starts enabled unless the route opens offline read-only. Because it is keyed on the route
    // ids, each new session starts again from the current offlineReadOnly value.
    val liveConnectionEnabled = remember(computerId, projectId, endpointId, sessionId) {
        mutableStateOf(!offlineReadOnly)
    }
    // retainChatLiveConnection can only turn the flag on. Enabled with offline true gives true, so
    // a live chat stays live. Disabled with offline false gives true, so an offline route goes
    // live once online. Disabled with offline true stays false.
    LaunchedEffect(offlineReadOnly) {
        liveConnectionEnabled.value = retainChatLiveConnection(liveConnectionEnabled.value, offlineReadOnly)
    }

    // The effect reruns when any key changes. The previous run's onDispose unregisters its
    // registration before the new one is made, so this screen holds at most one registration. With
    // live connection off, nothing is registered and disposal does nothing.
    DisposableEffect(
        computerId,
        projectId,
        endpointId,
        sessionId,
        liveConnectionEnabled.value,
        viewModel
    ) {
        val registration = if (liveConnectionEnabled.value) {
            viewModel.registerVisibleChat(computerId, projectId, endpointId, sessionId)
        } else {
            null
        }
        onDispose {
            registration?.let { viewModel.unregisterVisibleChat(it) }
        }
    }

    // Has no setup work. The heartbeat is flushed only on disposal, which happens when the screen
    // leaves composition or the route or view model changes.
    DisposableEffect(computerId, projectId, endpointId, sessionId, viewModel) {
        onDispose {
            viewModel.flushVisibleSessionHeartbeat()
        }
    }

    // bind reports whether it applied a new binding. When it did not, because the same binding is
    // already in place, a live screen asks for a replay instead, so returning to a chat still
    // refreshes it. The effect also reruns when live connection flips on.
    LaunchedEffect(computerId, projectId, endpointId, sessionId, liveConnectionEnabled.value) {
        val applied = viewModel.bind(computerId, projectId, endpointId, sessionId, liveConnectionEnabled.value)
        if (!applied && liveConnectionEnabled.value) viewModel.replayVisibleSession()
    }

    val items by viewModel.items.collectAsStateWithLifecycle()
    val isRunning by viewModel.isRunning.collectAsStateWithLifecycle()
    val activeTurnClock by viewModel.activeTurnClock.collectAsStateWithLifecycle()
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val routeAvailability by viewModel.routeAvailability.collectAsStateWithLifecycle()
    // Some flows are kept as State objects as well as delegated values. clearErrorAfterDelay and
    // QueuedSendSubmitHandler read the latest value through the State when they run, rather than a
    // value captured at composition time.
    val errorMessageState = viewModel.errorMessage.collectAsStateWithLifecycle()
    val errorMessage by errorMessageState
    val connectionRetryAvailableState = viewModel.connectionRetryAvailable.collectAsStateWithLifecycle()
    val connectionRetryAvailable by connectionRetryAvailableState
    val title by viewModel.title.collectAsStateWithLifecycle()
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val composerDraftRecovery by viewModel.composerDraftRecovery.collectAsStateWithLifecycle()
    val queuedSendEditState = viewModel.queuedSendEdit.collectAsStateWithLifecycle()
    val queuedSendEdit by queuedSendEditState
    val readOnly by viewModel.readOnly.collectAsStateWithLifecycle()
    val permissions by viewModel.permissions.collectAsStateWithLifecycle()
    val asks by viewModel.asks.collectAsStateWithLifecycle()
    val submittingPermissions by viewModel.submittingPermissions.collectAsStateWithLifecycle()
    val submittingAsks by viewModel.submittingAsks.collectAsStateWithLifecycle()
    val loadingHistory by viewModel.loadingHistory.collectAsStateWithLifecycle()
    val authoritativeReplayRevision by viewModel.authoritativeReplayRevision.collectAsStateWithLifecycle()
    val remoteHistoryAuthority by viewModel.remoteHistoryAuthority.collectAsStateWithLifecycle()
    val historyErrorMessageState = viewModel.historyErrorMessage.collectAsStateWithLifecycle()
    val historyErrorMessage by historyErrorMessageState
    val historyObservationPending by viewModel.historyObservationPending.collectAsStateWithLifecycle()
    val olderHistoryState by viewModel.olderHistoryState.collectAsStateWithLifecycle()
    val activeEndpointId by viewModel.activeEndpointId.collectAsStateWithLifecycle()
    val turnOutput by viewModel.turnOutput.collectAsStateWithLifecycle()
    val fileHistoryActionPending by viewModel.fileHistoryActionPending.collectAsStateWithLifecycle()
    val pendingSends by viewModel.pendingSends.collectAsStateWithLifecycle()
    val supportsSessionSteer by viewModel.supportsSessionSteer.collectAsStateWithLifecycle()
    // Only the first pending permission request and the first ask are surfaced. The sheet below
    // shows the permission request in preference to the ask.
    val req = permissions.firstOrNull()
    val ask = asks.firstOrNull()

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Turn output shown in the file-history review dialog; null means the dialog is closed. The
    // activity stack sets it. Dismissing clears it, and so does the effect below when the turn
    // output moves to another run or revision.
    val fileHistoryReviewOutput = remember { mutableStateOf<RcpTurnOutput?>(null) }
    val showComposerGoalObjectiveDialog = remember { mutableStateOf(false) }
    val pendingComposerGoalObjective = remember { mutableStateOf("") }
    // Measured height of the bottom overlay column in pixels, written by onSizeChanged. It starts
    // at 0 before the first layout. The dp value below insets the message list and lifts the
    // snackbar above the composer.
    val bottomOverlayHeightPx = remember { mutableStateOf(0) }
    // True while a composer menu is expanded. It is keyed on the session so a stale shield is not
    // carried into another chat.
    val composerMenuInteractionShielded = remember(sessionCacheId) { mutableStateOf(false) }
    val bottomOverlayHeight = with(LocalDensity.current) {
        bottomOverlayHeightPx.value.toDp()
    }

    // Recovery counts as terminated when the route is terminal-cached or removed, or when a
    // history error exists. Any of these clears the replay baseline and hides the notice.
    val historyRecoveryNoticePhase = rememberChatRecoveryNoticePhase(
        sessionCacheId,
        connectionState,
        authoritativeReplayRevision,
        routeAvailability is ChatRouteAvailability.TerminalCached ||
            routeAvailability is ChatRouteAvailability.Removed ||
            historyErrorMessage != null
    )

    // Keyed only on the run id and revision, so updates to other fields of the turn output never
    // close an open review.
    LaunchedEffect(turnOutput?.runId, turnOutput?.revision) {
        if (shouldDismissFileHistoryReview(fileHistoryReviewOutput.value, turnOutput)) {
            fileHistoryReviewOutput.value = null
        }
    }

    // Runs once per new permission request id. Focus is forced off and the keyboard hidden so the
    // soft keyboard does not cover the permission sheet. A null request returns at once.
    LaunchedEffect(req?.requestId) {
        if (req == null) return@LaunchedEffect
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // The screen counts as attached to its own endpoint only when connected and the view model's
    // active endpoint equals the route endpoint. Otherwise sends are queued and Stop is hidden.
    val endpointIsCurrent =
        connectionState is ConnectionState.Connected && activeEndpointId == endpointId
    val terminalAvailability = routeAvailability as? ChatRouteAvailability.TerminalCached
    // A message can be sent or queued only in a writable, non-offline, non-terminal session whose
    // connection is Connected or Reconnecting. Connecting, Offline and NeedsRescan block it, so
    // the composer is disabled.
    val canQueueSend =
        !offlineReadOnly &&
            terminalAvailability == null &&
            !readOnly &&
            (
                connectionState is ConnectionState.Connected ||
                    connectionState is ConnectionState.Reconnecting
            )

    // Only the last SubtaskProgress item counts. Its tasks are split by kind into running
    // subagents and running background tasks. Each half becomes null when it has no running task,
    // so a progress item whose tasks have all finished shows nothing.
    val currentSubtaskProgress = items.filterIsInstance<ChatItem.SubtaskProgress>().lastOrNull()
    val subtaskProgress = currentSubtaskProgress
        ?.copy(tasks = currentSubtaskProgress.tasks.filter { it.kind == "subagent" && it.status == "running" })
        ?.takeIf { it.tasks.isNotEmpty() }
    val backgroundTaskProgress = currentSubtaskProgress
        ?.copy(tasks = currentSubtaskProgress.tasks.filter { it.kind == "background_task" && it.status == "running" })
        ?.takeIf { it.tasks.isNotEmpty() }
    // Looks only at items after the last user message, so to-dos from earlier turns never
    // reappear.
    val todoProjection = latestTodoProjectionForCurrentTurn(items)
    // Todos are shown only while a turn runs and at least one of them is unfinished.
    val todos = todoProjection?.todos?.takeIf { isRunning && it.any { task -> task.status != TodoStatus.COMPLETED } }
    // Only the last workflow progress item is considered, and only while its status is running.
    val currentWorkflowProgress = items.filterIsInstance<ChatItem.WorkflowProgress>().lastOrNull()
    val workflowProgress = currentWorkflowProgress?.takeIf { it.status == "running" }
    // Each activity that has content adds its kind. The set feeds the selection reconciliation,
    // which can drop an expanded panel whose kind has disappeared.
    val availableActivities = buildSet {
        if (todos != null) add(ComposerActivityKind.TODO)
        if (subtaskProgress != null) add(ComposerActivityKind.AGENT)
        if (workflowProgress != null) add(ComposerActivityKind.WORKFLOW)
        if (backgroundTaskProgress != null) add(ComposerActivityKind.BACKGROUND_TASK)
    }
    // The strip inset also applies when the turn output reports more than zero files, even with no
    // running activity; a null output counts as 0.
    val hasActivityForComposer = availableActivities.isNotEmpty() ||
        (turnOutput?.let { remoteTurnOutputFileCount(it) } ?: 0L) > 0L
    val activitySelection = rememberComposerActivitySelection(
        sessionKey = sessionCacheId,
        visibleKinds = availableActivities,
        projectionSettled = !loadingHistory &&
            !historyObservationPending &&
            (remoteHistoryAuthority == RemoteHistoryAuthority.EMPTY || items.isNotEmpty())
    )
    // The source id is kept only while the to-do list is actually shown. Once it is hidden because
    // the turn ended or every task is completed, its source item comes back into the timeline.
    val sourceItemId = todoProjection?.sourceItemId?.takeIf { todos != null }
    // Progress items never render in the timeline; they appear in the activity stack. A to-do
    // source item is dropped while the stack shows it, so the list is not drawn twice.
    val visibleItems = items.mapNotNull { item ->
        when (item) {
            is ChatItem.SubtaskProgress -> null
            is ChatItem.WorkflowProgress -> null
            else -> hideTodoProjectionItem(item, sourceItemId)
        }
    }
    val cachedOfflineStatusMessage = terminalAvailability?.let { cached ->
        terminalCachedStatusMessage(cached.reason)
    }
    // Arguments are positional, in ChatPresentationInput's order. The error passed is the history
    // error first. Otherwise it is the connection error only when a retry is possible, so a
    // non-retryable error reaches the snackbar instead of the placeholder or status bar.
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
    // The descriptor's single top status is routed by kind. Syncing, recovering and recovered
    // replace the navigation title, while offline, read-only and error appear as a bar under the
    // top bar. At most one of the two is non-null.
    val navigationStatus = descriptor.topStatus?.takeIf { chatStatusUsesNavigationTitle(it.kind) }
    val persistentStatus = descriptor.topStatus?.takeIf { !chatStatusUsesNavigationTitle(it.kind) }
    // The message list is composed only for timeline content; ChatContentPlaceholder requires any
    // other content state.
    val mountMessageList = descriptor.content == ChatContentPresentation.TIMELINE

    Box(modifier = Modifier.fillMaxSize()) {
        DimScaffold(
            topBar = {
                Column {
                    // The settings action appears only when the caller supplies onOpenSettings;
                    // without it the top bar has no actions.
                    DimTopBar(
                        title = title?.takeIf { it.isNotBlank() } ?: SESSION_TITLE_FALLBACK,
                        titleContent = navigationStatus?.let { status -> { ChatNavigationStatus(status) } },
                        navigationIcon = { TopBarNavigationContent(onBack = onBack, onOpenDrawer = onOpenDrawer).Content() },
                        actions = onOpenSettings?.let { open -> { DimIconButton(DimIcons.settings, contentDescription = "会话设置", onClick = open) } }
                    )
                    persistentStatus?.let { status ->
                        ChatTopStatusBar(
                            presentation = status,
                            onRetry = viewModel::retryConnection
                        )
                    }
                }
            }
        ) {
            if (mountMessageList) {
                // chatKey joins the four raw ids with colons, so a null id becomes the text null.
                // inputBatchKey uses the cache id instead.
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
                    onLoadOlder = viewModel::loadOlderHistory,
                    onRetryOlder = viewModel::retryOlderHistory,
                    onRetryMessage = viewModel::retrySend,
                    onRewindFileHistory = viewModel::rewindFileHistory,
                    onReapplyFileHistory = viewModel::reapplyFileHistory,
                    onViewportApplied = viewModel::acknowledgeOlderHistoryViewport,
                    bottomOverlayInset = bottomOverlayHeight,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                // Centred inside the scaffold content. Its retry button appears only when the
                // descriptor says a retry is available.
                ChatContentPlaceholder(
                    state = descriptor,
                    onRetry = viewModel::retryConnection,
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            // At zIndex 0.5 the shield sits above the message list and below the overlay column at
            // 1. While a composer menu is open, touches on the list are caught, but the composer
            // and its menu still get input.
            if (composerMenuInteractionShielded.value) {
                InputBarMenuInteractionShield(modifier = Modifier.fillMaxSize().zIndex(0.5f))
            }

            // Runs again whenever any of the three error values changes; an error with no retry
            // clears itself after a while, a retryable one waits for the retry action.
            LaunchedEffect(errorMessage, connectionRetryAvailable, historyErrorMessage) {
                // The State objects are passed rather than values, so the helper sees whether an
                // error was replaced or a retry became available while it waited.
                clearErrorAfterDelay(viewModel, errorMessageState, connectionRetryAvailableState, historyErrorMessageState)
            }

            // A snackbar shows only a non-retryable connection error with no history error and no
            // terminal route. The other cases already show their message in the placeholder or the
            // status bar.
            val snackbarMessage = errorMessage?.takeIf {
                !connectionRetryAvailable && historyErrorMessage == null && terminalAvailability == null
            }
            // Its bottom padding adds the measured overlay height, so the snackbar sits above the
            // composer instead of under it.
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
                // Queued follow-ups render above the activity stack. The row being edited is
                // passed by client id so the panel can leave it out.
                FollowUpQueuePanel(
                    pending = pendingSends,
                    supportsSessionSteer = supportsSessionSteer,
                    editingClientId = queuedSendEdit?.clientId,
                    onEdit = viewModel::beginQueuedSendEdit,
                    onSteer = viewModel::steerQueuedSend,
                    onRemove = viewModel::removeQueuedSend
                )
                // The expanded kind and its setter are both scoped to the session cache id, so
                // panels expanded in one chat do not carry into another.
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
                    viewModel::cancelActivity
                )
                // An offline read-only session, including a terminal-cached route that ChatScreen
                // reports as offline, gets a notice instead of a composer.
                if (descriptor.composer == ChatComposerPresentation.OFFLINE_NOTICE) {
                    OfflineChatComposerNotice()
                } else {
                    // While a queued send is being edited, submitting saves the edit instead.
                    InputBar(
                        onSend = remember(viewModel, queuedSendEditState) { QueuedSendSubmitHandler(viewModel, queuedSendEditState) },
                        settings = settings,
                        enabled = descriptor.composer == ChatComposerPresentation.LIVE && canQueueSend,
                        showStop = isRunning && endpointIsCurrent,
                        sendWillQueue = canQueueSend && (!endpointIsCurrent || isRunning),
                        onStop = viewModel::stopRun,
                        onRefreshSettings = viewModel::openSettings,
                        onCloseSettings = viewModel::closeSettings,
                        onModeChange = { mode ->
                            if (mode == "goal") {
                                // Choosing goal opens the objective dialog prefilled with the
                                // current objective. The mode itself changes only after the user
                                // confirms.
                                pendingComposerGoalObjective.value = settings.goalObjective
                                showComposerGoalObjectiveDialog.value = true
                            } else {
                                viewModel.setMode(mode)
                            }
                        },
                        onReasoningChange = viewModel::setReasoningEffort,
                        onModelChange = viewModel::setModel,
                        onToolPermissionChange = viewModel::setToolPermission,
                        onMenuInteractionShieldChange = { expanded -> composerMenuInteractionShielded.value = expanded },
                        draftRecoveryRequest = composerDraftRecovery,
                        onDraftRecoveryHandled = viewModel::consumeComposerDraftRecovery,
                        editingQueuedSend = queuedSendEdit != null,
                        onCancelQueuedEdit = viewModel::cancelQueuedSendEdit,
                        draftKey = sessionCacheId,
                        activityStripInset = if (hasActivityForComposer) DimTheme.spacing.xs else null
                    )
                }
            }
        }

        if (showComposerGoalObjectiveDialog.value) {
            // On confirm the objective is saved before the mode switches to goal, so the new mode
            // starts with the chosen objective.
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

        if (req != null) {
            // A permission request takes precedence. An ask sheet appears only when no permission
            // request is pending, and the submitting flag disables a request that is already in
            // flight.
            PermissionSheet(
                request = req,
                submitting = req.requestId in submittingPermissions,
                onAllowOnce = { viewModel.approvePermission(req.requestId) },
                onAllowAlways = { viewModel.approveAlwaysPermission(req.requestId) },
                onDeny = { viewModel.denyPermission(req.requestId) }
            )
        } else if (ask != null) {
            AskUserSheet(
                request = ask,
                submitting = ask.askId in submittingAsks,
                onCancel = { viewModel.cancelAsk(ask.askId) },
                onSubmit = { answers -> viewModel.answerAsk(ask.askId, answers) }
            )
        }

        // The dialog loads diffs against the anchor message of the output it was opened with, even
        // if the live turn output has moved on since.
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

// Follow-up queue panel: lists queued and steering messages with edit, steer and remove actions.
@Composable
private fun FollowUpQueuePanel(
    pending: List<PendingSend>,
    supportsSessionSteer: Boolean,
    editingClientId: String?,
    onEdit: (String) -> Unit,
    onSteer: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // Renders nothing unless at least one send is queued or steering.
    val colors = DimTheme.colors
    val queued = pending.filter {
        it.state == PendingSendState.QUEUED || it.state == PendingSendState.STEERING
    }
    if (queued.isEmpty()) return

    // While any send is steering, every other steer action is muted and disabled, so only one
    // steer runs at a time.
    val anySteering = queued.any { it.state == PendingSendState.STEERING }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.xs),
        verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.xs),
    ) {
        // The count includes a send that is being edited, even though that row is not drawn below.
        DimText(
            "队列 · ${queued.size}",
            style = DimTheme.type.caption,
            color = colors.mutedForeground,
        )
        // Capped at 144 dp, about three 48 dp rows; longer queues scroll inside the panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 144.dp)
                .clip(DimTheme.shapes.md)
                .background(colors.surface)
                .border(
                    0.5.dp,
                    colors.border.copy(alpha = colors.border.alpha * 0.4f),
                    DimTheme.shapes.md,
                )
                .verticalScroll(rememberScrollState()),
        ) {
            queued.forEach { send ->
                val editing = send.clientId == editingClientId
                // The row whose client id matches the one being edited is left out of the list.
                if (!editing) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .padding(start = DimTheme.spacing.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Takes the remaining width, so the action buttons keep their size and
                        // long text is shortened in the middle.
                        DimMiddleEllipsisText(
                            send.text,
                            style = DimTheme.type.body,
                            color = colors.foreground,
                            modifier = Modifier.weight(1f),
                        )
                        // Only a queued send can be edited or removed. A steering send shows a
                        // progress label in place of these actions.
                        if (send.state == PendingSendState.QUEUED) {
                            Box(
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .clickable { onEdit(send.clientId) }
                                    .padding(horizontal = DimTheme.spacing.md),
                                contentAlignment = Alignment.Center,
                            ) {
                                DimText("编辑", style = DimTheme.type.label, color = colors.primary)
                            }
                        }
                        if (send.state == PendingSendState.STEERING) {
                            DimText(
                                "插入中…",
                                style = DimTheme.type.caption,
                                color = colors.mutedForeground,
                                modifier = Modifier.padding(horizontal = DimTheme.spacing.md),
                            )
                        } else if (supportsSessionSteer) {
                            // The steer action is offered only when the session supports steering,
                            // and only for sends that are not already steering.
                            DimText(
                                "插入当前轮",
                                style = DimTheme.type.label,
                                color = if (anySteering) colors.mutedForeground else colors.primary,
                                modifier = Modifier
                                    .clickable(enabled = !anySteering) { onSteer(send.clientId) }
                                    .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.md),
                            )
                        }
                        if (send.state == PendingSendState.QUEUED) {
                            DimIconButton(
                                icon = DimIcons.x,
                                contentDescription = "从队列移除",
                                size = 48.dp,
                                iconSize = 18.dp,
                                onClick = { onRemove(send.clientId) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Keeps the file-history review history-only. A turn-complete event for the
 * same run and revision is a normal local-state refresh and must not close
 * the sheet while the user is reading a stored artifact.
 */
internal fun shouldDismissFileHistoryReview(
    presented: RcpTurnOutput?,
    current: RcpTurnOutput?,
): Boolean {
    // With nothing presented there is nothing to dismiss. Otherwise the review closes when the
    // current output is null, belongs to another run, or has another revision. For example,
    // presented run A revision 3 against current run A revision 3 gives false, and against run A
    // revision 4 gives true.
    val revisionToReview = presented ?: return false
    return revisionToReview.runId != current?.runId ||
        current == null ||
        revisionToReview.revision != current.revision
}

/**
 * Localized status text for a terminal link reason.
 */
@Composable
private fun terminalCachedStatusMessage(reason: LinkUnavailableReason): String =
    when (reason) {
        // The when expression covers every enum value with no else, so the compiler requires a
        // message for any new reason. The two offline reasons share the offline description, and
        // the unreachable and timeout reasons share one retry message.
        LinkUnavailableReason.NETWORK_UNAVAILABLE,
        LinkUnavailableReason.COMPUTER_OFFLINE,
        -> mobileString("remote.offlineChatDescription")
        LinkUnavailableReason.MANAGER_UNREACHABLE,
        LinkUnavailableReason.PROBE_TIMEOUT,
        LinkUnavailableReason.CONNECT_TIMEOUT,
        -> localizeUiText("连接已中断，请重试")
        LinkUnavailableReason.AUTH_REQUIRED -> localizeUiText("当前登录缺少远控权限，请重新登录")
        LinkUnavailableReason.NOT_PAIRED -> localizeUiText("请输入电脑端配对码")
        LinkUnavailableReason.CONFIGURATION_ERROR -> mobileString("login.configMissing")
        LinkUnavailableReason.PROTOCOL_ERROR -> localizeUiText("连接协议异常，请重试")
    }

/**
 * Converts concrete screen facts into mutually consistent presentation states.
 */
internal fun resolveChatPresentation(input: ChatPresentationInput): ChatPresentationState {
    // Only the two offline reasons count as offline. Every other terminal reason is treated as an
    // error.
    val terminalReason = input.terminalReason
    val terminalOffline = terminalReason == LinkUnavailableReason.NETWORK_UNAVAILABLE ||
        terminalReason == LinkUnavailableReason.COMPUTER_OFFLINE
    // While the route is still loading, an Offline or NeedsRescan connection is not trusted yet
    // and does not count as offline.
    val connectedOffline = !input.routeLoading && when (input.connectionState) {
        ConnectionState.Offline,
        is ConnectionState.NeedsRescan -> true
        ConnectionState.Connecting,
        ConnectionState.Connected,
        ConnectionState.Reconnecting -> false
    }
    // Anything still settling counts as loading: local observation, the route, recovery, history,
    // an unfinished connection, or a connection not yet attached to this endpoint.
    val connectOrRouteLoading = input.localObservationPending ||
        input.routeLoading ||
        input.routeRecovering ||
        input.loadingHistory ||
        input.connectionState is ConnectionState.Connecting ||
        input.connectionState is ConnectionState.Reconnecting ||
        (input.connectionState is ConnectionState.Connected && !input.endpointReady)

    // Branches are checked top to bottom and the first match wins. With no items and a
    // PROTOCOL_ERROR terminal reason the result is ERROR. With NETWORK_UNAVAILABLE, no error, not
    // read-only and nothing loading, the result falls through to OFFLINE, because ChatScreen sets
    // offlineReadOnly for any terminal route.
    val content = when {
        // Existing history is shown as the timeline, whatever the link state.
        input.itemCount > 0 -> ChatContentPresentation.TIMELINE
        input.terminalReason != null && !terminalOffline -> ChatContentPresentation.ERROR
        input.errorMessage != null -> ChatContentPresentation.ERROR
        input.readOnly -> ChatContentPresentation.READ_ONLY
        connectOrRouteLoading -> ChatContentPresentation.LOADING
        input.offlineReadOnly || connectedOffline -> ChatContentPresentation.OFFLINE
        // Only an authoritative empty remote history shows the empty state.
        input.remoteHistoryAuthority == RemoteHistoryAuthority.EMPTY -> ChatContentPresentation.EMPTY
        else -> ChatContentPresentation.LOADING
    }

    // A top status is computed only over a visible timeline. The placeholder already explains
    // every other state, so it gets none.
    val topStatus = if (content == ChatContentPresentation.TIMELINE) {
        when {
            // The terminal reason outranks a plain error. Either keeps the retry flag, and the
            // lower-priority offline and recovery notices are suppressed while offline read-only.
            input.terminalReason != null -> ChatTopStatusPresentation(
                if (terminalOffline) ChatTopStatusKind.OFFLINE else ChatTopStatusKind.ERROR,
                input.terminalMessage,
                input.connectionRetryAvailable,
            )
            input.errorMessage != null -> ChatTopStatusPresentation(
                ChatTopStatusKind.ERROR,
                input.errorMessage,
                input.connectionRetryAvailable,
            )
            input.readOnly -> ChatTopStatusPresentation(ChatTopStatusKind.READ_ONLY, null, false)
            !input.offlineReadOnly && connectedOffline -> ChatTopStatusPresentation(
                ChatTopStatusKind.OFFLINE,
                null,
                false,
            )
            !input.offlineReadOnly && input.recoveryPhase == ChatRecoveryNoticePhase.Recovering -> {
                ChatTopStatusPresentation(ChatTopStatusKind.RECOVERING, null, false)
            }
            !input.offlineReadOnly && input.recoveryPhase == ChatRecoveryNoticePhase.Recovered -> {
                ChatTopStatusPresentation(ChatTopStatusKind.RECOVERED, null, false)
            }
            !input.offlineReadOnly && connectOrRouteLoading -> {
                ChatTopStatusPresentation(ChatTopStatusKind.SYNCING, null, false)
            }
            else -> null
        }
    } else {
        null
    }
    // Offline read-only wins over everything else. Otherwise a writable session is LIVE only when
    // Connected or Reconnecting, and Connecting stays DISABLED.
    val composer = when {
        input.offlineReadOnly -> ChatComposerPresentation.OFFLINE_NOTICE
        input.readOnly -> ChatComposerPresentation.DISABLED
        input.connectionState is ConnectionState.Connected ||
            input.connectionState is ConnectionState.Reconnecting -> ChatComposerPresentation.LIVE
        else -> ChatComposerPresentation.DISABLED
    }

    // The terminal message takes precedence over the plain error, so a terminal route's
    // placeholder shows its reason text.
    return ChatPresentationState(
        content = content,
        topStatus = topStatus,
        composer = composer,
        errorMessage = input.terminalMessage ?: input.errorMessage,
        retryAvailable = input.connectionRetryAvailable,
    )
}

/**
 * Fallback for the settings list when no setting is known. When connected the title says loading
 * failed and a retry button is offered; when disconnected it only says there is no connection.
 */
@Composable
internal fun ChatSettingsUnavailable(
    connected: Boolean,
    onRetry: () -> Unit,
) {
    val colors = DimTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = DimTheme.spacing.xl3),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DimIcon(
            DimIcons.settings,
            colors.mutedForeground,
            size = 28.dp,
        )
        Spacer(Modifier.height(DimTheme.spacing.md))
        DimText(
            text = if (connected) "设置加载失败" else "当前未连接",
            style = DimTheme.type.headline,
            color = colors.foreground,
        )
        // Retry only makes sense when connected but the settings failed to load.
        if (connected) {
            Spacer(Modifier.height(DimTheme.spacing.lg))
            DimButton(text = "重试", variant = DimButtonVariant.Secondary, onClick = onRetry)
        }
    }
}

@Composable
internal fun ChatSettingsGroup(
    content: @Composable () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(DimTheme.shapes.lg)
                .background(DimTheme.colors.surface),
    ) {
        content()
    }
}

@Composable
internal fun ChatSettingsSectionTitle(
    title: String,
) {
    DimText(
        text = title,
        style = DimTheme.type.label,
        color = DimTheme.colors.mutedForeground,
    )
    Spacer(Modifier.height(DimTheme.spacing.xs))
}

@Composable
internal fun ChatSettingsProviderTitle(
    title: String,
) {
    DimText(
        text = title,
        style = DimTheme.type.label,
        color = DimTheme.colors.foreground,
    )
    Spacer(Modifier.height(DimTheme.spacing.xs))
}

@Composable
internal fun ChatSettingsSectionGap() {
    Spacer(Modifier.height(DimTheme.spacing.xl))
}

/**
 * Confirmation shown before full-access tool permission is turned on. Cancel and outside dismissal
 * both call onDismiss; only the confirm button calls onConfirm.
 */
@Composable
internal fun FullAccessPermissionDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    DimDialog(onDismiss = onDismiss) {
        DimText(
            text = "开启完全访问权限",
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(
            text = "开启后，工具会自动执行，包括文件修改和外部命令。",
            style = DimTheme.type.body,
            color = colors.mutedForeground,
        )
        Spacer(Modifier.height(DimTheme.spacing.xl))
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            DimButton(
                text = "取消",
                variant = DimButtonVariant.Ghost,
                modifier = Modifier.weight(1f),
                onClick = onDismiss,
            )
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimButton(
                text = "确认开启",
                variant = DimButtonVariant.Primary,
                modifier = Modifier.weight(1f),
                onClick = onConfirm,
            )
        }
    }
}

@Composable
private fun OfflineChatComposerNotice() {
    val colors = DimTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm)
            .clip(DimTheme.shapes.md)
            .background(colors.surface)
            .padding(DimTheme.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DimIcon(
            icon = DimIcons.monitorOff,
            tint = colors.mutedForeground,
            size = 18.dp,
        )
        Spacer(Modifier.width(DimTheme.spacing.sm))
        Column(modifier = Modifier.weight(1f)) {
            DimText(
                text = mobileString("remote.offlineBannerTitle"),
                style = DimTheme.type.label,
                color = colors.foreground,
            )
            Spacer(Modifier.height(2.dp))
            DimText(
                text = mobileString("remote.offlineChatDescription"),
                style = DimTheme.type.caption,
                color = colors.mutedForeground,
            )
        }
    }
}

/**
 * The when covers every kind with no else, so a new kind must be placed on one side. Transient
 * progress kinds go in the title; lasting states go in the persistent bar.
 */
internal fun chatStatusUsesNavigationTitle(kind: ChatTopStatusKind): Boolean {
    return when (kind) {
        ChatTopStatusKind.SYNCING,
        ChatTopStatusKind.RECOVERING,
        ChatTopStatusKind.RECOVERED,
        -> true
        ChatTopStatusKind.OFFLINE,
        ChatTopStatusKind.READ_ONLY,
        ChatTopStatusKind.ERROR,
        -> false
    }
}

// Chat status row shown in place of the navigation title, the top status bar
// with its retry action, and the text helper they share.
@Composable
fun ChatNavigationStatus(
    presentation: ChatTopStatusPresentation,
) {
    // Throws IllegalArgumentException if given a persistent kind. ChatScreen only passes statuses
    // that passed chatStatusUsesNavigationTitle.
    require(chatStatusUsesNavigationTitle(presentation.kind)) {
        "persistent chat status cannot replace the navigation title"
    }
    val c = DimTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Recovered shows a success check; syncing and recovering show a spinner.
        if (presentation.kind == ChatTopStatusKind.RECOVERED) {
            DimIcon(DimIcons.check, c.success, size = 18.dp)
        } else {
            DimSpinner(size = 14.dp, color = c.mutedForeground)
        }
        Spacer(Modifier.width(DimTheme.spacing.sm))
        DimText(
            text = chatTopStatusText(presentation),
            style = DimTheme.type.caption,
            color = if (presentation.kind == ChatTopStatusKind.RECOVERED) c.success else c.mutedForeground,
            maxLines = 1,
        )
    }
}

/**
 * An error status has no fixed text and must carry a message. A null message throws, while every
 * other kind maps to a fixed localized string.
 */
@Composable
private fun chatTopStatusText(presentation: ChatTopStatusPresentation): String = when (presentation.kind) {
    ChatTopStatusKind.SYNCING -> mobileString("remote.syncingLatestMessages")
    ChatTopStatusKind.RECOVERING -> mobileString("remote.recoveryInProgress")
    ChatTopStatusKind.RECOVERED -> mobileString("remote.recoverySucceeded")
    ChatTopStatusKind.OFFLINE -> mobileString("remote.offlineBannerTitle")
    ChatTopStatusKind.READ_ONLY -> localizeUiText("会话已结束 · 只读")
    ChatTopStatusKind.ERROR -> requireNotNull(presentation.message) {
        "error status requires message"
    }
}

/**
 * Persistent status strip under the top bar. Errors use a tinted destructive background, and the
 * text takes the remaining width over up to two lines.
 */
@Composable
private fun ChatTopStatusBar(
    presentation: ChatTopStatusPresentation,
    onRetry: () -> Unit,
) {
    val c = DimTheme.colors
    val isError = presentation.kind == ChatTopStatusKind.ERROR
    val isRecovered = presentation.kind == ChatTopStatusKind.RECOVERED
    val text = chatTopStatusText(presentation)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isError) c.destructive.copy(alpha = 0.10f) else c.surfaceAlt)
            .semantics {
                // Accessibility services announce an error right away through an assertive live
                // region; other statuses are polite and wait for current speech to finish.
                liveRegion = if (isError) LiveRegionMode.Assertive else LiveRegionMode.Polite
            }
            .heightIn(min = 44.dp)
            .padding(horizontal = DimTheme.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (presentation.kind == ChatTopStatusKind.SYNCING || presentation.kind == ChatTopStatusKind.RECOVERING) {
            DimSpinner(size = 14.dp, color = c.mutedForeground)
            Spacer(Modifier.width(DimTheme.spacing.sm))
        } else if (isRecovered) {
            DimIcon(DimIcons.check, c.success, size = 18.dp)
            Spacer(Modifier.width(DimTheme.spacing.sm))
        }
        DimText(
            text = text,
            style = DimTheme.type.caption,
            color = if (isError) c.destructive else if (isRecovered) c.success else c.mutedForeground,
            modifier = Modifier.weight(1f),
            maxLines = 2,
        )
        // The retry action appears only when the presentation allows it; resolveChatPresentation
        // grants that only to terminal or error statuses.
        if (presentation.retryAvailable) {
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimText(
                localizeUiText("重试"),
                style = DimTheme.type.label,
                color = c.primary,
                modifier = Modifier
                    .clip(DimTheme.shapes.md)
                    .clickable(onClick = onRetry)
                    .padding(horizontal = DimTheme.spacing.sm, vertical = DimTheme.spacing.sm),
            )
        }
    }
}

// Stands in for the chat content while it loads, is offline, read-only, failed or empty.
@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
private fun ChatContentPlaceholder(
    state: ChatPresentationState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DimTheme.colors
    // Fails fast if called for timeline content, which must render MessageList.
    require(state.content != ChatContentPresentation.TIMELINE) { "timeline presentation must render MessageList" }
    Column(
        modifier = modifier.padding(DimTheme.spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Loading shows only a spinner with a spoken description and returns before any icon,
        // title or hint is computed.
        if (state.content == ChatContentPresentation.LOADING) {
            val loadingDesc = mobileString("remote.loadingMessages")
            DimSpinner(modifier = Modifier.semantics { contentDescription = loadingDesc })
            return@Column
        }

        // After the guard and the early return only OFFLINE, READ_ONLY, ERROR and EMPTY remain, so
        // these else branches cannot be reached.
        val icon = when (state.content) {
            ChatContentPresentation.OFFLINE -> DimIcons.monitorOff
            ChatContentPresentation.READ_ONLY -> DimIcons.check
            ChatContentPresentation.ERROR -> DimIcons.x
            ChatContentPresentation.EMPTY -> DimIcons.messageSquare
            else -> error("non-terminal content has no placeholder icon")
        }
        val title = when (state.content) {
            ChatContentPresentation.OFFLINE -> mobileString("remote.offlineBannerTitle")
            ChatContentPresentation.READ_ONLY -> localizeUiText("会话已结束")
            ChatContentPresentation.ERROR -> localizeUiText("加载失败")
            ChatContentPresentation.EMPTY -> mobileString("remote.noMessagesTitle")
            else -> error("non-terminal content has no placeholder title")
        }
        val hint = when (state.content) {
            ChatContentPresentation.OFFLINE -> mobileString("remote.offlineChatDescription")
            ChatContentPresentation.READ_ONLY -> localizeUiText("这是只读的历史会话")
            // ERROR content always gets a message from resolveChatPresentation: the terminal
            // message or the error passed in. A missing message throws here.
            ChatContentPresentation.ERROR -> requireNotNull(state.errorMessage) { "error content requires message" }
            ChatContentPresentation.EMPTY -> mobileString("remote.noMessagesDescription")
            else -> error("non-terminal content has no placeholder hint")
        }

        Box(
            Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(colors.surfaceAlt),
            contentAlignment = Alignment.Center,
        ) {
            DimIcon(
                icon,
                if (state.content == ChatContentPresentation.ERROR) {
                    colors.destructive
                } else {
                    colors.mutedForeground
                },
                size = 32.dp,
            )
        }
        Spacer(Modifier.height(DimTheme.spacing.lg))
        DimText(title, DimTheme.type.title, color = colors.foreground)
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(
            hint,
            DimTheme.type.body.copy(textAlign = TextAlign.Center),
            color = colors.mutedForeground,
        )
        // Mirrors the top status bar: retry is offered only when the presentation allows it.
        if (state.retryAvailable) {
            Spacer(Modifier.height(DimTheme.spacing.lg))
            DimButton(
                text = localizeUiText("重试"),
                onClick = onRetry,
                variant = DimButtonVariant.Secondary,
            )
        }
    }
}

internal fun latestTodoProjectionForCurrentTurn(items: List<ChatItem>): TodoProjection? {
    // indexOfLast returns -1 when no user message exists, which the next line maps to dropping
    // nothing.
    val lastUserIndex = items.indexOfLast { it is ChatItem.TextMessage && it.isUser }
    return items.drop(if (lastUserIndex >= 0) lastUserIndex + 1 else 0)
        .asReversed()
        .firstNotNullOfOrNull { todoProjection(item = it) }
}

/**
 * Same search as latestTodoProjectionForCurrentTurn, returning only the tasks without the source
 * item id.
 */
internal fun latestTodoSnapshotForCurrentTurn(items: List<ChatItem>): List<TodoUi>? =
    latestTodoProjectionForCurrentTurn(items)?.todos

// Finds the to-do list carried by an item; work groups are searched from their newest entry.
private fun todoProjection(item: ChatItem): TodoProjection? =
    when (item) {
        is ChatItem.TodoList -> item.todos.takeIf { it.isNotEmpty() }?.let { TodoProjection(item.id, it) }
        is ChatItem.ToolStatus -> item.detailSections
            .asSequence()
            .flatMap { section -> section.todos.asSequence() }
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.let { TodoProjection(item.id, it) }
        is ChatItem.WorkGroup -> item.items
            .asReversed()
            .firstNotNullOfOrNull { nestedItem -> todoProjection(nestedItem) }
        else -> null
    }

// Drops the item the to-do projection was taken from; work groups left empty are dropped too.
internal fun hideTodoProjectionItem(item: ChatItem, sourceItemId: String?): ChatItem? =
    when {
        // With no source id nothing is hidden and every item passes through unchanged.
        sourceItemId == null -> item
        // An item is hidden only when its id matches and it actually carries to-dos, so an
        // unrelated item with the same id is kept.
        item.id == sourceItemId && isTodoTimelineItem(item) -> null
        item is ChatItem.WorkGroup -> {
            // The source may sit inside a work group, so children are filtered recursively. A
            // group left with no children is dropped rather than shown empty.
            val nested = item.items.mapNotNull { hideTodoProjectionItem(it, sourceItemId) }
            if (nested.isEmpty()) null else item.copy(items = nested)
        }
        else -> item
    }

/**
 * Counts a work group as a to-do item when any nested item, at any depth, carries to-dos.
 */
internal fun isTodoTimelineItem(item: ChatItem): Boolean =
    when (item) {
        is ChatItem.TodoList -> true
        is ChatItem.ToolStatus -> item.detailSections.any { it.todos.isNotEmpty() }
        is ChatItem.WorkGroup -> item.items.any { isTodoTimelineItem(it) }
        else -> false
    }

private fun readChatItems(state: State<List<ChatItem>>) = state.value

private fun readChatFlag(state: State<Boolean>) = state.value

private fun readActiveTurnClock(state: State<ActiveTurnClock?>) = state.value

private fun readConnectionState(state: State<ConnectionState>) = state.value

private fun readRouteAvailability(state: State<ChatRouteAvailability>) = state.value

private fun readChatString(state: State<String>) = state.value

private fun readChatFlag2(state: State<Boolean>) = state.value

private fun readChatSettings(state: State<ChatSettingsUiState>) = state.value

private fun readRecoveryDraft(state: State<ComposerDraftRecovery?>) = state.value

private fun readQueuedSendEdit(state: State<QueuedSendEdit?>) = state.value

private fun readChatFlag3(state: State<Boolean>) = state.value

private fun readPermissionRequests(state: State<List<ChatItem.PermissionRequest>>) = state.value

private fun readAskRequests(state: State<List<RcpEvent.AskRequested>>) = state.value

private fun readStringSet(state: State<Set<String>>) = state.value

private fun readStringSet2(state: State<Set<String>>) = state.value

private fun readChatFlag4(state: State<Boolean>) = state.value

private fun readLongValue(state: State<Long>) = state.value

private fun readHistoryAuthority(state: State<RemoteHistoryAuthority>) = state.value

private fun readChatString2(state: State<String>) = state.value

private fun readChatFlag5(state: State<Boolean>) = state.value

private fun readOlderHistory(state: State<OlderHistoryState?>) = state.value

private fun readChatString3(state: State<String>) = state.value

private fun readTurnOutput(state: State<RcpTurnOutput>) = state.value

private fun readChatFlag6(state: State<Boolean>) = state.value

private fun readPendingSends(state: State<List<PendingSend>>) = state.value

private fun readChatFlag7(state: State<Boolean>) = state.value

private fun writeTurnOutput(state: MutableState<RcpTurnOutput?>, output: RcpTurnOutput?) {
    state.value = output
}

private fun writeChatString(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setRecoveryNoticePhase(state: MutableState<ChatRecoveryNoticePhase>, value: ChatRecoveryNoticePhase) {
    state.value = value
}

private fun setRecoveryNoticeTime(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readChatSettingsState(state: State<ChatSettingsUiState>) = state.value

private fun readSettingsConnection(state: State<ConnectionState>) = state.value

private fun readSettingsString(state: State<String>) = state.value

private fun writeSettingsString(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Once true the flag stays true, and a false flag turns true as soon as the route is not offline
 * read-only.
 */
internal fun retainChatLiveConnection(
    previouslyEnabled: Boolean,
    offlineReadOnly: Boolean
): Boolean = previouslyEnabled || !offlineReadOnly

/**
 * ReconnectStarted moves any phase, even Recovered, back to Waiting. DelayElapsed promotes only
 * Waiting to Recovering. ReplaySucceeded turns Recovering into Recovered but Waiting into Hidden,
 * so a fast recovery shows nothing. Termination and SuccessElapsed always hide the notice.
 */
internal fun nextChatRecoveryNoticePhase(
    current: ChatRecoveryNoticePhase,
    event: ChatRecoveryNoticeEvent
): ChatRecoveryNoticePhase = when (event) {
    ChatRecoveryNoticeEvent.ReconnectStarted -> ChatRecoveryNoticePhase.Waiting
    ChatRecoveryNoticeEvent.RecoveryTerminated,
    ChatRecoveryNoticeEvent.SuccessElapsed -> ChatRecoveryNoticePhase.Hidden
    ChatRecoveryNoticeEvent.DelayElapsed -> if (current == ChatRecoveryNoticePhase.Waiting) {
        ChatRecoveryNoticePhase.Recovering
    } else {
        current
    }
    ChatRecoveryNoticeEvent.ReplaySucceeded -> when (current) {
        ChatRecoveryNoticePhase.Recovering -> ChatRecoveryNoticePhase.Recovered
        ChatRecoveryNoticePhase.Waiting -> ChatRecoveryNoticePhase.Hidden
        else -> current
    }
}

@Composable
fun rememberChatRecoveryNoticePhase(
    routeKey: String,
    connectionState: ConnectionState,
    authoritativeReplayRevision: Long,
    recoveryTerminated: Boolean = false
): ChatRecoveryNoticePhase {
    // Both values reset to their defaults when the route key changes, so a notice never leaks into
    // another session.
    val phase = remember(routeKey) { mutableStateOf(ChatRecoveryNoticePhase.Hidden) }
    // Replay revision recorded when a reconnect starts; null means no reconnect is being tracked.
    val replayBaseline = remember(routeKey) { mutableStateOf<Long?>(null) }
    // Branches are checked in order and the first match wins; any other combination, such as
    // Connected with no newer revision, changes nothing.
    LaunchedEffect(routeKey, connectionState, authoritativeReplayRevision, recoveryTerminated) {
        when {
            recoveryTerminated -> {
                replayBaseline.value = null
                phase.value = nextChatRecoveryNoticePhase(
                    phase.value,
                    ChatRecoveryNoticeEvent.RecoveryTerminated
                )
            }
            // Only the first Reconnecting records a baseline; later updates while still
            // reconnecting keep the original value.
            connectionState is ConnectionState.Reconnecting && replayBaseline.value == null -> {
                replayBaseline.value = authoritativeReplayRevision
                phase.value = nextChatRecoveryNoticePhase(
                    phase.value,
                    ChatRecoveryNoticeEvent.ReconnectStarted
                )
            }
            // Success needs Connected and a revision strictly above the baseline. With baseline 7,
            // Connected at revision 7 does nothing, and revision 8 fires ReplaySucceeded.
            replayBaseline.value != null &&
                connectionState is ConnectionState.Connected &&
                authoritativeReplayRevision > checkNotNull(replayBaseline.value) -> {
                replayBaseline.value = null
                phase.value = nextChatRecoveryNoticePhase(
                    phase.value,
                    ChatRecoveryNoticeEvent.ReplaySucceeded
                )
            }
            // Going offline or needing a rescan ends tracking and hides the notice.
            connectionState is ConnectionState.Offline ||
                connectionState is ConnectionState.NeedsRescan -> {
                replayBaseline.value = null
                phase.value = nextChatRecoveryNoticePhase(
                    phase.value,
                    ChatRecoveryNoticeEvent.RecoveryTerminated
                )
            }
        }
    }
    val baseline = replayBaseline.value
    // Restarts whenever the baseline changes, which cancels the old wait. A cleared baseline
    // returns at once.
    LaunchedEffect(routeKey, baseline) {
        val startBaseline = replayBaseline.value ?: return@LaunchedEffect
        // A successful replay should settle quietly. Only an operation still waiting
        // after this interval earns the user-facing "recovering" message.
        kotlinx.coroutines.delay(CHAT_RECOVERY_NOTICE_DELAY_MS)
        // Promotes only if the same reconnect is still unresolved after the delay. For example, a
        // reconnect at revision 5 turns Waiting into Recovering here if no newer replay has
        // arrived.
        if (replayBaseline.value == startBaseline) {
            phase.value = nextChatRecoveryNoticePhase(
                phase.value,
                ChatRecoveryNoticeEvent.DelayElapsed
            )
        }
    }
    val currentPhase = phase.value
    // Keyed on the phase, so leaving Recovered early cancels the wait. Otherwise Recovered falls
    // back to Hidden after the success duration.
    LaunchedEffect(routeKey, currentPhase) {
        if (phase.value == ChatRecoveryNoticePhase.Recovered) {
            kotlinx.coroutines.delay(CHAT_RECOVERY_SUCCESS_DURATION_MS)
            phase.value = nextChatRecoveryNoticePhase(
                phase.value,
                ChatRecoveryNoticeEvent.SuccessElapsed
            )
        }
    }
    return phase.value
}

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
    // Settings page for one session. It binds the shared view model, requests the settings once
    // the connection is up, and intercepts the goal mode and full-access permission for
    // confirmation dialogs. A bottom snackbar shows the error or the connection state.
    val state by viewModel.settings.collectAsStateWithLifecycle()
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    // All four flags are keyed on the route ids, so opening another session resets the request
    // marker and closes any open dialog.
    var requestedSettings by remember(computerId, projectId, endpointId, sessionId) { mutableStateOf(false) }
    var confirmFullAccess by remember(computerId, projectId, endpointId, sessionId) { mutableStateOf(false) }
    var showGoalObjectiveDialog by remember(computerId, projectId, endpointId, sessionId) { mutableStateOf(false) }
    var pendingGoalObjective by remember(computerId, projectId, endpointId, sessionId) { mutableStateOf("") }

    val connected = connectionState is ConnectionState.Connected
    val waitingForConnection = connectionState is ConnectionState.Connecting ||
        connectionState is ConnectionState.Reconnecting

    LaunchedEffect(computerId, projectId, endpointId, sessionId) {
        // Binds with only the four route ids; the live-connection argument that ChatScreen passes
        // is not given here.
        viewModel.bind(computerId, projectId, endpointId, sessionId)
    }

    // Request the settings only once per session after the connection is up.
    LaunchedEffect(connected, computerId, projectId, endpointId, sessionId) {
        // requestedSettings stays true after the first request, so a later reconnect does not ask
        // again. The retry action requests again by hand.
        if (connected && !requestedSettings) {
            requestedSettings = true
            viewModel.openSettings()
        }
    }

    // Errors disappear on their own after three seconds.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null) {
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
                    requestedSettings = true
                    viewModel.openSettings()
                },
                { mode ->
                    if (mode == "goal") {
                        // Goal opens the objective dialog prefilled with the current objective, or
                        // empty when none exists; other modes apply at once.
                        pendingGoalObjective = state.goalObjective.orEmpty()
                        showGoalObjectiveDialog = true
                    } else {
                        viewModel.setMode(mode)
                    }
                },
                { permission ->
                    if (permission == "auto" && state.toolApprovalMode != "auto") {
                        confirmFullAccess = true
                    } else {
                        viewModel.setToolPermission(permission)
                    }
                },
                { providerId, modelId -> viewModel.setModel(providerId, modelId) },
                { modelId, effort -> viewModel.setReasoningEffort(modelId, effort) },
                { modelId, tier -> viewModel.setServiceTier(modelId, tier) },
                Modifier.fillMaxSize(),
            )
        }

        // The error message outranks connection progress. Offline and NeedsRescan both fall into
        // the not-connected case, and only a Connected screen with no error shows nothing.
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
            // Confirming closes the dialog and then applies auto; cancelling only closes it,
            // leaving the permission unchanged.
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
                    viewModel.setGoalObjective(objective)
                    viewModel.setMode("goal")
                },
                { showGoalObjectiveDialog = false },
            )
        }
    }
}

@Composable
private fun ChatSettingsBody(
    state: ChatSettingsUiState,
    connected: Boolean,
    waitingForConnection: Boolean,
    onRetry: () -> Unit,
    onMode: (String) -> Unit,
    onPermission: (String) -> Unit,
    onModel: (String, String) -> Unit,
    onReasoning: (String, String) -> Unit,
    onServiceTier: (String, String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any known mode, permission, selected model or provider counts as having settings to show.
    val hasParameterSelection = state.currentModeId != null ||
        state.toolApprovalMode != null ||
        state.selectedModelId != null ||
        state.providers.isNotEmpty()
    // Every choice is disabled while disconnected or while any setting is still saving, so two
    // saves cannot overlap.
    val settingsEnabled = connected && state.savingKey == null
    val modelGroups = state.modelGroups()
    // The selected model must match both the provider id and the model id. When it is not found,
    // the labels below fall back to the raw selected ids.
    val selectedChatModel = modelGroups
        .flatMap { group -> group.models.map { model -> ChatModelOption(group.provider, model) } }
        .firstOrNull { it.provider.id == state.selectedProviderId && it.model.id == state.selectedModelId }
    val selectedModel = selectedChatModel?.model
    val activeModelId = state.selectedModelId
    val selectedModelLabel = selectedModel?.displayLabel() ?: state.selectedModelId
    val selectedModelProviderLabel = selectedChatModel?.provider?.displayLabel() ?: state.selectedProviderId
    val reasoningOptions = remoteReasoningOptions(selectedModel?.reasoning)
    val selectedReasoningEffort = remoteResolvedReasoningSelection(selectedModel?.reasoning, state.reasoningEffort)
    // Service tiers are listed only when the selected model marks them as supported; otherwise the
    // list is empty and the section is skipped.
    val serviceTierOptions = selectedModel?.serviceTier
        ?.takeIf { it.supported }
        ?.options
        .orEmpty()

    LazyColumn(
        modifier = modifier.navigationBarsPadding(),
        contentPadding = PaddingValues(
            horizontal = DimTheme.spacing.lg,
            vertical = DimTheme.spacing.lg,
        ),
    ) {
        // Loading wins; with no known settings a pending connection still shows the spinner. Only
        // then does the unavailable state appear, and otherwise the full settings list.
        when {
            // Without any known settings, a pending connection still counts as loading.
            state.loading || (!hasParameterSelection && waitingForConnection) -> {
                item("loading") {
                    loadingContent()
                }
            }

            !hasParameterSelection -> {
                item("unavailable") {
                    unavailableContent(connected = connected, onRetry = onRetry)
                }
            }

            else -> {
                item("mode") {
                    modeContent(state, settingsEnabled, onMode)
                }
                val selectedModelTitle = selectedModelLabel
                // The label falls back to selectedModelId, so it is non-null whenever a model id
                // is active; both checks are kept for smart-casting.
                if (selectedModelTitle != null && activeModelId != null) {
                    item("current-model") {
                        currentModelContent(
                            selectedModelLabel = selectedModelTitle,
                            selectedModelProviderLabel = selectedModelProviderLabel,
                            settingsEnabled = settingsEnabled,
                        )
                    }
                    item("reasoning") {
                        reasoningContent(
                            reasoningOptions = reasoningOptions,
                            selectedReasoningEffort = selectedReasoningEffort,
                            settingsEnabled = settingsEnabled,
                            onReasoning = onReasoning,
                            state = state,
                            activeModelId = activeModelId,
                        )
                    }
                    if (serviceTierOptions.isNotEmpty()) {
                        item("service-tier") {
                            serviceTierContent(
                                serviceTierOptions = serviceTierOptions,
                                settingsEnabled = settingsEnabled,
                                onServiceTier = onServiceTier,
                                state = state,
                                activeModelId = activeModelId,
                            )
                        }
                    }
                }
                item("permission") {
                    permissionContent(state, settingsEnabled, onPermission)
                }
                item("model-title") {
                    modelTitleContent(selectedModelLabel)
                }
                if (modelGroups.isEmpty()) {
                    item("model-empty") {
                        emptyModelsContent()
                    }
                } else {
                    // Each provider gets a header item keyed by its id, followed by one item per
                    // model keyed through modelKey, so rows keep their state when the list
                    // changes.
                    modelGroups.forEachIndexed { groupIndex, group ->
                        item("provider-title:${group.provider.id}") {
                            providerTitleContent(groupIndex, group)
                        }
                        itemsIndexed(
                            items = group.models,
                            key = { modelIndex, model -> group.modelKey(modelIndex, model) },
                        ) { modelIndex, model ->
                            modelRowContent(
                                group = group,
                                modelIndex = modelIndex,
                                model = model,
                                state = state,
                                settingsEnabled = settingsEnabled,
                                onModel = onModel,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ChatSettingsMutedBox(text: String) {
    val colors = DimTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DimTheme.shapes.lg)
            .background(colors.surface)
            .padding(DimTheme.spacing.lg),
    ) {
        DimText(text, style = DimTheme.type.body, color = colors.mutedForeground)
    }
}

/**
 * The row is clickable only when enabled, not already selected and not saving. A saving spinner
 * takes precedence over the selection check.
 */
@Composable
internal fun ChatSettingChoiceRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    saving: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = DimTheme.colors
    DimListItem(
        title = title,
        subtitle = subtitle,
        titleColor = if (enabled) colors.foreground else colors.mutedForeground,
        modifier = modifier,
        onClick = if (enabled && !selected && !saving) onClick else null,
        trailing = when {
            saving -> {
                { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) }
            }

            selected -> {
                { DimIcon(DimIcons.check, colors.primary, size = 18.dp) }
            }

            else -> {
                null
            }
        },
    )
}

@Composable
internal fun chatSettingsGroupItemShape(index: Int, count: Int) = when {
    count <= 1 -> RoundedCornerShape(DimTheme.shapes.lg.topStart)
    index == 0 -> RoundedCornerShape(
        topStart = DimTheme.shapes.lg.topStart,
        topEnd = DimTheme.shapes.lg.topStart,
        bottomStart = androidx.compose.foundation.shape.CornerSize(0.dp),
        bottomEnd = androidx.compose.foundation.shape.CornerSize(0.dp),
    )

    index == count - 1 -> RoundedCornerShape(
        topStart = androidx.compose.foundation.shape.CornerSize(0.dp),
        topEnd = androidx.compose.foundation.shape.CornerSize(0.dp),
        bottomStart = DimTheme.shapes.lg.topStart,
        bottomEnd = DimTheme.shapes.lg.topStart,
    )

    else -> RoundedCornerShape(androidx.compose.foundation.shape.CornerSize(0.dp))
}

/**
 * The goal id is intercepted by both screens to collect an objective before the mode is set.
 */
internal fun chatModeOptions(): List<ChatSettingOption> = listOf(
    ChatSettingOption("agent", "Agent", "直接执行"),
    ChatSettingOption("goal", "Goal", "目标模式"),
)

/**
 * The auto id is the one that ChatSettingsScreen guards with the full-access confirmation dialog.
 */
internal fun toolPermissionOptions(): List<ChatSettingOption> = listOf(
    ChatSettingOption("normal", "默认权限", "读取自动，写入确认"),
    ChatSettingOption("approve-for-me", "智能权限", "Agent 审核工具操作"),
    ChatSettingOption("auto", "完全访问权限", "工具自动执行"),
)

private fun ChatSettingsUiState.modelGroups(): List<ChatModelGroup> {
    // Builds the groups from this state's providers.
    return remoteModelGroups(providers)
}

internal fun remoteModelGroups(providers: List<RemoteModelProvider>): List<ChatModelGroup> {
    // Keeps provider order and drops providers with no models, so no empty provider header
    // appears.
    return providers.mapNotNull { provider ->
        provider.models.takeIf { it.isNotEmpty() }?.let { ChatModelGroup(provider, it) }
    }
}

internal fun RemoteModelProvider.displayLabel(): String {
    // Falls back to the id when the provider name is blank.
    return name.takeIf { it.isNotBlank() } ?: id
}

internal fun RemoteModelDescriptor.displayLabel(): String {
    // Prefers a non-blank display name, then a non-blank name, and finally the id.
    return displayName?.takeIf { it.isNotBlank() } ?: name.takeIf { it.isNotBlank() } ?: id
}

/**
 * Known effort ids map to localized labels; any unknown id is returned unchanged.
 */
internal fun reasoningEffortLabel(effort: String): String = when (effort) {
    "none" -> "关闭"
    "on" -> "开启"
    "minimal" -> "极低"
    "low" -> "低"
    "medium" -> "中"
    "high" -> "高"
    "xhigh" -> "很高"
    "max" -> "最高"
    else -> effort
}

/**
 * Known tier ids map to display labels; any unknown tier is returned unchanged.
 */
internal fun serviceTierLabel(tier: String): String = when (tier) {
    "priority" -> "Fast"
    "flex" -> "Flex"
    "auto" -> "自动"
    "default" -> "默认"
    else -> tier
}

/**
 * Part of the chat screen file: the goal objective dialog, which lets the user
 * type an objective, focuses the field when shown and confirms or dismisses it.
 */
@Composable
private fun GoalObjectiveDialog(
    objective: String,
    onObjectiveChange: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    // The field keeps the raw text, but confirmation always passes the trimmed objective, and text
    // that is only whitespace cannot be confirmed.
    val normalizedObjective = objective.trim()
    val canConfirm = normalizedObjective.isNotEmpty()
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on a remembered requester, so this runs once each time the dialog enters composition.
    LaunchedEffect(focusRequester) {
        // Focus first, then explicitly request the soft keyboard.
        delay(100)
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    DimDialog(onDismiss = onDismiss) {
        DimText(
            text = "设置目标",
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(
            text = "目标会作为 Goal 模式的执行方向，确认后切换到 Goal。",
            style = DimTheme.type.body,
            color = colors.mutedForeground,
        )
        Spacer(Modifier.height(DimTheme.spacing.lg))
        DimTextField(
            value = objective,
            onValueChange = onObjectiveChange,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
            placeholder = "例如：分析世界杯战况并给出结论",
            minLines = 3,
            maxLines = 4,
            imeAction = ImeAction.Done,
            onImeAction = { if (canConfirm) onConfirm(normalizedObjective) },
        )
        Spacer(Modifier.height(DimTheme.spacing.lg))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            DimButton(
                text = "取消",
                onClick = onDismiss,
                variant = DimButtonVariant.Ghost,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(DimTheme.spacing.sm))
            // The confirm button is disabled and shown in the secondary style until the objective
            // has non-blank text.
            DimButton(
                text = "确认",
                onClick = { onConfirm(normalizedObjective) },
                enabled = canConfirm,
                variant = if (canConfirm) DimButtonVariant.Primary else DimButtonVariant.Secondary,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// Items of the settings list, each drawing the settings piece of its section.

@Composable
private fun LazyItemScope.loadingContent() {
    // Centred spinner inside a full-width padded box.
    Box(Modifier.fillMaxWidth().padding(DimTheme.spacing.xl), contentAlignment = Alignment.Center) {
        DimSpinner()
    }
}

/**
 * Builds a holder for the connection state and retry callback and invokes it with this item scope.
 */
@Composable
private fun LazyItemScope.unavailableContent(connected: Boolean, onRetry: () -> Unit) =
    ChatSettingsUnavailableItem(connected, onRetry).invoke(this)

@Composable
private fun LazyItemScope.modeContent(state: ChatSettingsUiState, settingsEnabled: Boolean, onMode: (String) -> Unit) =
    ChatSettingsModeItem(state, settingsEnabled, onMode).invoke(this)

@Composable
private fun LazyItemScope.currentModelContent(
    selectedModelLabel: String,
    selectedModelProviderLabel: String?,
    settingsEnabled: Boolean,
) = ChatSettingsCurrentModelItem(selectedModelLabel, selectedModelProviderLabel.orEmpty(), settingsEnabled).invoke(this)

@Composable
private fun LazyItemScope.reasoningContent(
    reasoningOptions: List<String>,
    selectedReasoningEffort: String?,
    settingsEnabled: Boolean,
    onReasoning: (String, String) -> Unit,
    state: ChatSettingsUiState,
    activeModelId: String,
) = ReasoningSettingsItem(reasoningOptions, selectedReasoningEffort, state, activeModelId, settingsEnabled, onReasoning)

@Composable
private fun LazyItemScope.serviceTierContent(
    serviceTierOptions: List<String>,
    settingsEnabled: Boolean,
    onServiceTier: (String, String?) -> Unit,
    state: ChatSettingsUiState,
    activeModelId: String,
) = ServiceTierSettingsItem(serviceTierOptions, state, activeModelId, settingsEnabled, onServiceTier)

@Composable
private fun LazyItemScope.permissionContent(state: ChatSettingsUiState, settingsEnabled: Boolean, onPermission: (String) -> Unit) =
    PermissionSettingsItem(state, settingsEnabled, onPermission)

@Composable
private fun LazyItemScope.modelTitleContent(selectedModelLabel: String?) = ModelSectionHeader(selectedModelLabel)

@Composable
private fun LazyItemScope.emptyModelsContent() = ChatSettingsMutedBox("暂无可用模型")

@Composable
private fun LazyItemScope.providerTitleContent(groupIndex: Int, group: ChatModelGroup) = ModelGroupHeader(groupIndex, group)

/**
 * Delegates key creation to ChatSettingsModelKey built for this group.
 */
private fun ChatModelGroup.modelKey(modelIndex: Int, model: RemoteModelDescriptor): Any =
    ChatSettingsModelKey(this).invoke(modelIndex, model)

@Composable
private fun LazyItemScope.modelRowContent(
    group: ChatModelGroup,
    modelIndex: Int,
    model: RemoteModelDescriptor,
    state: ChatSettingsUiState,
    settingsEnabled: Boolean,
    onModel: (String, String) -> Unit,
) = ChatSettingsItemContent(group.models, group, state, settingsEnabled, onModel).invoke(this, modelIndex)
