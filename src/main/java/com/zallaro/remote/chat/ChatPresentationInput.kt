/*
 * Bundles the counts and flags for chat loading, connection, read-only, error, recovery and
 * terminal status into one value that is checked when built.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.LinkUnavailableReason

data class ChatPresentationInput(
    val itemCount: Int,
    val localObservationPending: Boolean,
    val remoteHistoryAuthority: RemoteHistoryAuthority,
    val routeLoading: Boolean,
    val routeRecovering: Boolean = false,
    val loadingHistory: Boolean,
    val connectionState: ConnectionState,
    val endpointReady: Boolean,
    val offlineReadOnly: Boolean,
    val readOnly: Boolean,
    val errorMessage: String?,
    val connectionRetryAvailable: Boolean,
    val recoveryPhase: ChatRecoveryNoticePhase = ChatRecoveryNoticePhase.Hidden,
    val terminalReason: LinkUnavailableReason? = null,
    val terminalMessage: String? = null,
) {
    init {
        // A negative count throws IllegalArgumentException, so no instance ever holds one.
        require(itemCount >= 0) { "itemCount must be non-negative" }
        // Reason and message must both be null or both be set; a reason with a null message makes
        // the comparison false, so construction throws.
        require((terminalReason == null) == (terminalMessage == null)) {
            "terminal reason and message must be provided together"
        }
    }
}
