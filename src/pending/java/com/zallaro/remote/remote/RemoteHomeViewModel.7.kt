package com.zallaro.remote.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteManagerError
import com.zallaro.remote.rcp.RemoteRouteHint
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class RemoteHomeViewModel(application: Application) : AndroidViewModel(application) {
    private val connection = ConnectionManager.getInstance(application)
    private val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.SignedOut)
    /**
     * The one-slot buffer lets emit return without waiting for a slow collector. With no
     * subscriber, the event is dropped.
     */
    private val _events = MutableSharedFlow<RemoteHomeEvent>(extraBufferCapacity = 1)
    private var liveComputerIds: Set<String> = emptySet()
    private val routeConnectionIntents = RemoteRouteConnectionIntentStore()

    /**
     * Pairing is attempted at most twice: once, then once more after a session refresh.
     */
    private suspend fun claimPairCodeWithRetry(
        session: RemoteAuthSession,
        pairCode: String,
        retryOnUnauthorized: Boolean = true,
    ) {
        runCatching {
            withContext(Dispatchers.IO) { connection.claimRemotePairCode(session, pairCode) }
        }.onSuccess {
            finishPairing()
            _events.emit(RemoteHomeEvent.PairClaimed)
            refreshDevices(session, selectFirstOnline = true)
            return
        }.onFailure { error ->
            // An expired session gets one refresh and one more attempt.
            if (error is RemoteManagerError.Unauthorized && retryOnUnauthorized) {
                val refreshed = refreshAuthSession(session)
                // When the refresh yields no session, only the pairing flag is cleared and no
                // failure is handled.
                if (refreshed == null) {
                    finishPairing()
                    return
                }
                claimPairCodeWithRetry(refreshed, pairCode, retryOnUnauthorized = false)
                return
            }
            handleManagerFailure(error)
            return
        }
    }

    /**
     * This does nothing unless the state is SignedIn with pairing set, so every exit path can call
     * it.
     */
    private fun finishPairing() {
        (_state.value as? RemoteHomeState.SignedIn)
            ?.takeIf { it.pairing }
            ?.let { _state.value = it.copy(pairing = false) }
    }

    private suspend fun connectWithRetry(
        session: RemoteAuthSession,
        previousState: RemoteHomeState.SignedIn,
        computer: RemoteProjectUi,
        routeHint: RemoteRouteHint,
        retryOnUnauthorized: Boolean = true,
        activateRoute: Boolean = true,
        errorRouteScopeKey: String? = null,
    ): Boolean {
        runCatching {
            connectOnce(computer, routeHint, activateRoute)
        }.onSuccess {
            // The live set is read from the connection after success and applied before the state
            // update.
            liveComputerIds = connection.connectedComputerIds.value
            applyLiveComputerConnections()
            // If the state left SignedIn during the connect, the caller's snapshot becomes the
            // base, so the cleared error still lands on a SignedIn state.
            _state.value =
                (_state.value as? RemoteHomeState.SignedIn ?: previousState).copy(
                    error = null,
                )
            return true
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // The retry passes retryOnUnauthorized = false, so there are at most two attempts. A
            // failed session refresh returns false without reporting an error.
            if (error is RemoteManagerError.Unauthorized && retryOnUnauthorized) {
                val refreshed = refreshAuthSession(session) ?: return false
                return connectWithRetry(
                    refreshed,
                    previousState,
                    computer,
                    routeHint,
                    retryOnUnauthorized = false,
                    activateRoute = activateRoute,
                    errorRouteScopeKey = errorRouteScopeKey,
                )
            }
            val message = remoteHomeUserMessage(error)
            // The latest route intent for the scope, if any, names the target of the error report.
            val latestRoute = errorRouteScopeKey?.let { routeConnectionIntents.latest(it) }
            connection.reportUserError(
                message = message,
                computerId = latestRoute?.computerId ?: computer.computerId,
                projectId = latestRoute?.projectId ?: computer.id,
                endpointId = latestRoute?.endpointId ?: computer.endpointId,
                sessionId = latestRoute?.sessionId ?: routeHint.sessionId,
            )
            // Offline errors mark the computer disconnected and refresh the list without emitting
            // errors. They skip the general failure handling.
            if (isComputerOfflineError(error)) {
                markComputerDisconnected(computer.computerId, message)
                refreshDevices(session, emitErrors = false)
                return false
            }
            handleManagerFailure(error, clearConnectingSession = false)
            return false
        }
        return false
    }

    private suspend fun connectOnce(
        computer: RemoteProjectUi,
        routeHint: RemoteRouteHint,
        activateRoute: Boolean,
    ) {
        val connected =
            withContext(Dispatchers.IO) {
                connection.connectRemoteDeviceLinkWithRecovery(
                    computerId = computer.computerId,
                    endpointId = computer.endpointId,
                    workspaceId = computer.id,
                    routeHint = routeHint,
                    hostPublicKeyBase64 = computer.hostPublicKey,
                    activateRoute = activateRoute,
                )
            }
        // check turns a false result into an IllegalStateException, so a timeout reaches onFailure
        // and is reported like any other connect error.
        check(connected) { "Remote connect timed out" }
    }

}
