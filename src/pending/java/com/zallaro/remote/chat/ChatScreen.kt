package com.zallaro.remote.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.rememberSaveable

private const val CHAT_RECOVERY_NOTICE_DELAY_MS = 800L

private const val CHAT_RECOVERY_SUCCESS_DURATION_MS = 800L

private const val SESSION_TITLE_FALLBACK = "会话"

@Composable
fun rememberComposerActivitySelection(
    sessionKey: String,
    visibleKinds: Set<ComposerActivityKind>,
    projectionSettled: Boolean,
): ComposerActivitySelectionState {
    // The saver keeps the selection across configuration changes and process recreation.
    val selection = rememberSaveable(saver = ComposerActivitySelectionState.saver) { ComposerActivitySelectionState() }
    // Runs after each successful composition, so reconciling with the latest session and kinds
    // never mutates state mid-composition.
    SideEffect { selection.reconcileVisibleKinds(sessionKey, visibleKinds, projectionSettled) }
    return selection
}

private val remoteReasoningEffortOrder = listOf("none", "minimal", "low", "medium", "high", "xhigh", "max")
