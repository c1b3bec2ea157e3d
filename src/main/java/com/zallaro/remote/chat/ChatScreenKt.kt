package com.zallaro.remote.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zallaro.remote.data.ConnectionState

/**
 * Waiting means a replay is pending but nothing is shown yet. A replay that finishes while still
 * Waiting goes straight to Hidden, so only a slow recovery ever shows Recovered.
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
    // Keyed on routeKey, so a new route starts Hidden with no pending replay.
    val phase = remember(routeKey) { mutableStateOf(ChatRecoveryNoticePhase.Hidden) }
    val replayBaseline = remember(routeKey) { mutableStateOf<Long?>(null) }
    LaunchedEffect(routeKey, connectionState, authoritativeReplayRevision, recoveryTerminated) {
        when {
            // Termination is checked first and overrides whatever the connection state says.
            recoveryTerminated -> {
                replayBaseline.value = null
                phase.value = nextChatRecoveryNoticePhase(
                    phase.value,
                    ChatRecoveryNoticeEvent.RecoveryTerminated
                )
            }
            // The baseline is captured only once per reconnect, so repeated Reconnecting updates
            // keep the first revision.
            connectionState is ConnectionState.Reconnecting && replayBaseline.value == null -> {
                replayBaseline.value = authoritativeReplayRevision
                phase.value = nextChatRecoveryNoticePhase(
                    phase.value,
                    ChatRecoveryNoticeEvent.ReconnectStarted
                )
            }
            // Connected alone is not enough: the replay revision must be strictly above the
            // baseline captured when reconnecting began.
            replayBaseline.value != null &&
                connectionState is ConnectionState.Connected &&
                authoritativeReplayRevision > checkNotNull(replayBaseline.value) -> {
                replayBaseline.value = null
                phase.value = nextChatRecoveryNoticePhase(
                    phase.value,
                    ChatRecoveryNoticeEvent.ReplaySucceeded
                )
            }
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
    // Keyed on the baseline, so clearing or replacing it cancels the pending delay.
    LaunchedEffect(routeKey, baseline) {
        val startBaseline = replayBaseline.value ?: return@LaunchedEffect
        // A successful replay should settle quietly. Only an operation still waiting
        // after this interval earns the user-facing "recovering" message.
        kotlinx.coroutines.delay(CHAT_RECOVERY_NOTICE_DELAY_MS)
        if (replayBaseline.value == startBaseline) {
            phase.value = nextChatRecoveryNoticePhase(
                phase.value,
                ChatRecoveryNoticeEvent.DelayElapsed
            )
        }
    }
    val currentPhase = phase.value
    // Leaving Recovered restarts this effect and drops the timer, so the success notice lasts at
    // most 800 ms.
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

private const val CHAT_RECOVERY_SUCCESS_DURATION_MS = 800L

private const val CHAT_RECOVERY_NOTICE_DELAY_MS = 800L
