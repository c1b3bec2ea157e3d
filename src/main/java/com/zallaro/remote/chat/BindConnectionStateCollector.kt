/*
 * Mirrors each snapshot of the connection-state map into the chat view model for one bound route.
 * When live mode is off or the route is not connected, it clears the running, permission, ask and
 * loading state and marks history for reload. When the route is connected, it refreshes the bound
 * settings, loads history and may start a send flush. The bound identifiers and the scope
 * generation are fixed at construction and are passed unchanged to each view model call.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class BindConnectionStateCollector(
    private val computerId: String?,
    private val endpointId: String,
    private val model: ChatViewModel,
    private val liveEnabled: Boolean,
    private val projectId: String?,
    private val sessionId: String?,
    private val cacheSessionId: String?,
    private val scopeGeneration: Long
) : FlowCollector<Map<String, ConnectionState>> {
    override suspend fun emit(states: Map<String, ConnectionState>) {
        // A null or blank computerId, for example "  ", makes the lookup use endpointId as the
        // key.
        val key = computerId?.takeIf { it.isNotBlank() } ?: endpointId
        // A missing key counts as Offline, so an absent entry takes the disconnected branch below.
        val state = states[key] ?: ConnectionState.Offline
        model._connectionState.value = state
        val isConnected = state is ConnectionState.Connected
        // The active endpoint id is null for every state other than Connected.
        model._activeEndpointId.value = endpointId.takeIf { isConnected }
        // Because of the short-circuit, supportsSessionSteer is only called while connected, and a
        // null computerId is passed as an empty string.
        model._supportsSessionSteer.value = isConnected && model.connection.supportsSessionSteer(
            computerId = computerId.orEmpty(),
            endpointId = endpointId
        )

        if (!liveEnabled || !isConnected) {
            // Only the first disconnect after a history load sets the reload flags, so repeated
            // offline emissions keep the original baseline.
            if (model.historyLoaded) {
                model.historyLoaded = false
                // Mark history for reload and record the current projection version as the replay baseline.
                model.replayBaselineProjectionVersion = model.sessionProjectionVersion
                model.awaitingReconnectState = true
            }
            model._isRunning.value = false
            model._permissions.value = emptyList()
            model._submittingPermissions.value = emptySet()
            model._asks.value = emptyList()
            model._submittingAsks.value = emptySet()
            model._loadingHistory.value = false
            // Recovering is set only in live mode and never replaces TerminalCached or Removed.
            if (
                liveEnabled &&
                model._routeAvailability.value !is ChatRouteAvailability.TerminalCached &&
                model._routeAvailability.value !is ChatRouteAvailability.Removed
            ) {
                model._routeAvailability.value = ChatRouteAvailability.Recovering
            }
            return
        }
        if (
            model._routeAvailability.value !is ChatRouteAvailability.TerminalCached &&
            model._routeAvailability.value !is ChatRouteAvailability.Removed
        ) {
            model._routeAvailability.value = ChatRouteAvailability.Recovering
        }
        // The running flag comes from the session execution status, not from the connection state.
        model._isRunning.value = isExecutionInFlight(model.sessionExecutionStatus)

        model.refreshBoundSettings(
            boundComputerId = computerId,
            boundProjectId = projectId,
            boundEndpointId = endpointId,
            boundSessionId = sessionId,
            boundCacheSessionId = cacheSessionId,
            boundScopeGeneration = scopeGeneration
        )
        model.loadHistoryIfNeeded(
            boundComputerId = computerId,
            boundProjectId = projectId,
            boundEndpointId = endpointId,
            boundSessionId = sessionId,
            boundCacheSessionId = cacheSessionId,
            boundScopeGeneration = scopeGeneration
        )
        // The check runs after loadHistoryIfNeeded returns, so a flush starts only when no
        // reconnect replay is pending and nothing is running.
        if (!model.awaitingReconnectState && !model._isRunning.value) {
            model.startSendFlush()
        }
    }
}
