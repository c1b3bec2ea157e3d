package com.zallaro.remote.chat

import androidx.compose.runtime.Composable
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.LinkUnavailableReason
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.i18n.mobileString

/**
 * Keeps the file-history review history-only. A turn-complete event for the
 * same run and revision is a normal local-state refresh and must not close
 * the sheet while the user is reading a stored artifact.
 */
internal fun shouldDismissFileHistoryReview(
    presented: RcpTurnOutput?,
    current: RcpTurnOutput?,
): Boolean {
    // With no sheet presented there is nothing to dismiss.
    val revisionToReview = presented ?: return false
    // Dismiss when the current output is gone or belongs to another run or revision; a refresh of
    // the same one keeps the sheet open.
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
    val terminalReason = input.terminalReason
    val terminalOffline = terminalReason == LinkUnavailableReason.NETWORK_UNAVAILABLE ||
        terminalReason == LinkUnavailableReason.COMPUTER_OFFLINE
    // While the route is still loading, an Offline or NeedsRescan state is not treated as offline
    // yet, so loading wins over the offline screen.
    val connectedOffline = !input.routeLoading && when (input.connectionState) {
        ConnectionState.Offline,
        is ConnectionState.NeedsRescan -> true
        ConnectionState.Connecting,
        ConnectionState.Connected,
        ConnectionState.Reconnecting -> false
    }
    // Connected alone is not enough: until the endpoint is ready the screen still counts as
    // loading.
    val connectOrRouteLoading = input.localObservationPending ||
        input.routeLoading ||
        input.routeRecovering ||
        input.loadingHistory ||
        input.connectionState is ConnectionState.Connecting ||
        input.connectionState is ConnectionState.Reconnecting ||
        (input.connectionState is ConnectionState.Connected && !input.endpointReady)

    val content = when {
        // Existing history is shown as the timeline, whatever the link state.
        input.itemCount > 0 -> ChatContentPresentation.TIMELINE
        // Offline terminal reasons skip the error screen and fall through to the offline or
        // loading branches below.
        input.terminalReason != null && !terminalOffline -> ChatContentPresentation.ERROR
        input.errorMessage != null -> ChatContentPresentation.ERROR
        input.readOnly -> ChatContentPresentation.READ_ONLY
        connectOrRouteLoading -> ChatContentPresentation.LOADING
        input.offlineReadOnly || connectedOffline -> ChatContentPresentation.OFFLINE
        // Only an authoritative empty remote history shows the empty state.
        input.remoteHistoryAuthority == RemoteHistoryAuthority.EMPTY -> ChatContentPresentation.EMPTY
        else -> ChatContentPresentation.LOADING
    }

    // The top status appears only over a timeline; every other content state already shows its own
    // status.
    val topStatus = if (content == ChatContentPresentation.TIMELINE) {
        when {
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
            // Under offlineReadOnly the composer already shows the offline notice, so offline,
            // recovery and syncing banners are suppressed.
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
    val composer = when {
        // Checked before readOnly, so the offline notice wins when both flags are set.
        input.offlineReadOnly -> ChatComposerPresentation.OFFLINE_NOTICE
        input.readOnly -> ChatComposerPresentation.DISABLED
        // Reconnecting keeps the composer live, so a brief link drop does not disable typing.
        input.connectionState is ConnectionState.Connected ||
            input.connectionState is ConnectionState.Reconnecting -> ChatComposerPresentation.LIVE
        else -> ChatComposerPresentation.DISABLED
    }

    return ChatPresentationState(
        content = content,
        topStatus = topStatus,
        composer = composer,
        errorText = input.terminalMessage ?: input.errorMessage,
        retryAvailable = input.connectionRetryAvailable,
    )
}
