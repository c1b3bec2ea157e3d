/*
 * Hosts the chat timeline as a RecyclerView inside Compose and feeds it from composition state. A
 * MessageListCoordinator, remembered per chatKey, is attached to the view when the AndroidView
 * factory builds it. After every successful composition a SideEffect pushes the current insets,
 * items, theme and callbacks into that coordinator. A LaunchedEffect turns each scrollCommands
 * emission into an animated scroll to the bottom. The coordinator reports whether the jump button
 * should show through a callback that writes a remembered state, and that write recomposes the
 * Box.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.RecyclerView
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.LocalDimToastState
import com.zallaro.remote.ui.components.chat.LocalImageTransferCoordinator
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.flow.Flow

/**
 * The chat timeline: a RecyclerView whose rows are composed per item, driven by a
 * [MessageListCoordinator] (paging older history, following the bottom, keeping the anchor when a
 * page lands). One coordinator lives per chat; a jump button shows when the list left the bottom.
 */
@Composable
internal fun MessageList(
    chatKey: String,
    inputBatchKey: String,
    items: List<ChatItem>,
    turnOutput: RcpTurnOutput?,
    fileHistoryActionPending: Boolean,
    isRunning: Boolean,
    activeTurnClock: ActiveTurnClock?,
    olderHistoryState: OlderHistoryState,
    scrollCommands: Flow<Unit>,
    onLoadOlder: () -> Long?,
    onRetryOlder: () -> Long?,
    onRetryMessage: (String) -> Unit,
    onRewindFileHistory: () -> Unit,
    onReapplyFileHistory: () -> Unit,
    onViewportApplied: (Long) -> Unit,
    bottomOverlayInset: Dp,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val imageTransferCoordinator = LocalImageTransferCoordinator.current
    // Keyed on chatKey like the coordinator, so switching chats resets the jump button together
    // with a fresh coordinator.
    val showJump = remember(chatKey) { mutableStateOf(false) }
    // Pixel sizes are fixed from the density at creation time: 480 dp becomes the top threshold
    // and 72 dp the estimated row height. A later density change reaches a coordinator only when
    // chatKey changes and a new one is built.
    val coordinator = remember(chatKey) {
        MessageListCoordinator(
            topThresholdPx = with(density) { 480.dp.roundToPx() },
            estimatedRowHeightPx = with(density) { 72.dp.roundToPx() },
            imageTransferCoordinator = imageTransferCoordinator,
            onShowJumpChanged = { showJump.value = it },
        )
    }
    // Rebuilt on every composition and handed over in the SideEffect, so rows drawn through the
    // coordinator see the current theme and toast state.
    val theme = MessageListThemeSnapshot(
        DimTheme.colors,
        DimTheme.type,
        DimTheme.spacing,
        DimTheme.shapes,
        LocalDimToastState.current,
    )
    // Typing waits for the first reply after the user's message; afterwards the turn shows as
    // processing until it ends.
    val showTyping = isRunning && items.endsWithUserBubble()
    // Read during composition, so keyboard movement recomposes and the SideEffect forwards the new
    // inset.
    val imeBottomPx = WindowInsets.ime.getBottom(density)
    val bottomInsetPx = with(density) { bottomOverlayInset.roundToPx() }

    Box(modifier) {
        AndroidView(
            factory = { context -> RecyclerView(context).also(coordinator::attach) },
            modifier = Modifier.fillMaxSize(),
        )
        if (showJump.value) {
            DimIconButton(
                icon = DimIcons.arrowDown,
                contentDescription = mobileString("remote.newContentBadge"),
                modifier = Modifier.align(Alignment.BottomEnd).padding(bottom = bottomOverlayInset, end = DimTheme.spacing.lg),
                onClick = coordinator::jumpToBottomFromUser,
            )
        }
    }
    // Runs after each successful composition, so the coordinator gets the latest items and
    // callbacks, not the lambdas captured when it was built. Insets are forwarded before the
    // timeline on every pass.
    SideEffect {
        coordinator.onBottomContentInsetChanged(bottomInsetPx)
        coordinator.onImeInsetChanged(imeBottomPx)
        // Typing and processing never show together: while running, a trailing user bubble gives
        // typing and anything else gives processing. When not running, neither shows.
        coordinator.updateTimeline(
            items = items,
            showTyping = showTyping,
            showProcessing = isRunning && !showTyping,
            activeTurnClock = activeTurnClock,
            olderHistoryError = (olderHistoryState.phase as? OlderHistoryPhase.Failed)?.message,
            fileSessionId = inputBatchKey,
            turnOutput = turnOutput,
            fileHistoryActionPending = fileHistoryActionPending,
            state = olderHistoryState,
            theme = theme,
            onLoadOlder = onLoadOlder,
            onRetryOlder = onRetryOlder,
            onRetryMessage = onRetryMessage,
            onRewindFileHistory = onRewindFileHistory,
            onReapplyFileHistory = onReapplyFileHistory,
            onViewportApplied = onViewportApplied,
            onUserDrag = UserDragNoOp,
        )
    }
    // Restarts when the coordinator or the flow changes, so a new chat collects with its own
    // coordinator. Each emission calls scrollToBottom with force and animation set.
    LaunchedEffect(coordinator, scrollCommands) {
        scrollCommands.collect { coordinator.scrollToBottom(force = true, animate = true) }
    }
}
