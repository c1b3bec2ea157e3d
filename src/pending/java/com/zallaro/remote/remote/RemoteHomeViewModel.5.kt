package com.zallaro.remote.remote

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.RemoteLifecycleCoordinator
import com.zallaro.remote.data.db.SessionEntity
import com.zallaro.remote.data.remote.PendingRemoteAuthorization
import com.zallaro.remote.data.remote.RemoteAuthLifecycleCoordinator
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteOAuthClient
import com.zallaro.remote.data.remote.remoteAuthPrincipalMatches
import com.zallaro.remote.data.remote.remoteAuthRefreshGenerationMatches
import com.zallaro.remote.data.seen.SeenState
import com.zallaro.remote.data.seen.SeenStore
import com.zallaro.remote.service.RemoteConnectionService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RemoteHomeViewModel(application: Application) : AndroidViewModel(application) {
    private val authStore = RemoteAuthStore(application)
    private val oauthClient = RemoteOAuthClient(
        clientId = AppBuildConfig.remoteOauthClientId,
        redirectUri = AppBuildConfig.remoteOauthRedirectUri,
        defaultBaseUrl = AppBuildConfig.remoteApiBaseUrl,
    )
    private val connection = ConnectionManager(application)
    private val authLifecycle = RemoteAuthLifecycleCoordinator(authStore)
    private val lifecycleCoordinator = RemoteLifecycleCoordinator(
        ManagedRemoteDeviceCatalog(
            catalog = RemoteDeviceCatalog(
                loadSession = { authSession ?: checkNotNull(authStore.load()) },
                deviceList = RemoteManagerDeviceList(),
            ),
            connectionManager = connection,
        ),
    )
    private val seenStore = SeenStore(application)
    private val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.SignedOut())
    val state: StateFlow<RemoteHomeState> = _state
    private var authSession: RemoteAuthSession? = null
    private var pendingAuth: PendingRemoteAuthorization? = null
    private var pendingOAuthClient: RemoteOAuthClient? = null
    private var seenState: SeenState? = null
    private var viewingSessionKey: String? = null
    private var localSessionProjectionRows: List<SessionEntity> = emptyList()

    init {
        restoreAuthSession()
        observeConnectionState()
        observeSeenStore()
    }

    private fun observeConnectionState() {
        viewModelScope.launch {
            // Any change in the connected set reapplies live connection flags to the device list.
            connection.connectedComputerIds.collect {
                applyLiveComputerConnections()
            }
        }
    }

    private fun observeSeenStore() {
        viewModelScope.launch {
            seenStore.state.collect { latest ->
                seenState = latest
                // While signed out the latest seen state is only remembered, for the next
                // SignedIn.
                val current = _state.value as? RemoteHomeState.SignedIn ?: return@collect
                _state.value = current.copy(
                    devices = withSeenState(current.devices, latest, currentSeenPrincipalKey(), viewingSessionKey),
                )
            }
        }
    }

    private fun restoreAuthSession() {
        val session = authStore.load()
        if (session == null) {
            _state.value = signedOutState()
            return
        }
        rememberOAuthRegion(session)
        authSession = session
        RemoteConnectionService.start(getApplication())
        // Signed-in immediately with a loading list, before the token is checked or refreshed.
        _state.value = RemoteHomeState.SignedIn(
            principal = session.displayLabel(),
            devices = emptyList(),
            loading = true,
        )
        viewModelScope.launch {
            val currentSession = ensureFreshSession() ?: return@launch
            refreshDevices(currentSession)
        }
    }

    private fun handleOAuthRedirect(uri: Uri) {
        val pendingAuth = this.pendingAuth
        val pendingOAuthClient = this.pendingOAuthClient
        // Pending authorization lives only in memory; a redirect without it cannot be completed.
        if (pendingAuth == null || pendingOAuthClient == null) {
            _state.value = signedOutState("remote auth session expired")
            return
        }
        viewModelScope.launch {
            try {
                val session = pendingOAuthClient.completeAuthorization(pendingAuth, uri)
                // Persisted before the in-memory swap so a later load() returns this session.
                authStore.save(session)
                rememberOAuthRegion(session)
                authSession = session
                this@RemoteHomeViewModel.pendingAuth = null
                this@RemoteHomeViewModel.pendingOAuthClient = null
                RemoteConnectionService.start(getApplication())
                refreshDevices(session)
            } catch (exception: CancellationException) {
                // Cancellation must propagate; catching it as a failure would sign the user out
                // when the scope is cancelled.
                throw exception
            } catch (exception: Exception) {
                _state.value = signedOutState(userMessage(exception))
            }
        }
    }

    private suspend fun ensureFreshSession(): RemoteAuthSession? {
        val currentSession = authSession ?: authStore.load()
        if (currentSession == null) {
            clearAuthSession("remote auth required")
            return null
        }
        authSession = currentSession
        if (!currentSession.isExpired()) {
            // A valid session without user info is enriched before use.
            if (currentSession.user == null) return enrichAuthSession(currentSession)
            return currentSession
        }
        return refreshAuthSession(currentSession)
    }

    private suspend fun enrichAuthSession(session: RemoteAuthSession): RemoteAuthSession? =
        try {
            val enriched = oauthClient.enrichUserInfo(session)
            // The enriched session is written only if the stored one is still `session`. Otherwise
            // another writer replaced it, and the stored copy is adopted only when it is for the
            // same principal; a different principal yields null.
            if (authStore.saveIfCurrent(enriched, session)) {
                authSession = enriched
                enriched
            } else {
                authStore.load()
                    ?.takeIf { remoteAuthPrincipalMatches(it, session) }
                    ?.also { latest ->
                        authSession = latest
                    }
            }
        } catch (exception: CancellationException) {
            // Rethrown so a cancelled scope does not fall through to the stored-session fallback
            // below.
            throw exception
        } catch (_: Exception) {
            // Keep the old session unless another refresh replaced it for the same principal.
            val latest = authStore.load()
            when {
                // If the stored session is still the same refresh generation, enrichment failure
                // keeps the old session as is.
                remoteAuthRefreshGenerationMatches(latest, session) -> {
                    authSession = session
                    session
                }
                remoteAuthPrincipalMatches(latest, session) -> {
                    authSession = latest
                    latest
                }
                else -> null
            }
        }

    private suspend fun refreshAuthSession(session: RemoteAuthSession): RemoteAuthSession? =
        try {
            // Concurrent callers share one refresh of `session` instead of each spending the
            // refresh token.
            val refreshed = authLifecycle.refreshSingleFlight(
                stale = session,
                refresh = oauthClient::refresh,
            )
            authSession = refreshed
            refreshed
        } catch (_: CancellationException) {
            null
        } catch (exception: Exception) {
            // Only failures judged terminal drop the local session. Others keep the stale session
            // and show the error on the signed-in screen.
            if (remoteHomeShouldClearAuthAfterRefreshFailure(exception)) {
                clearLocalAuthSession(userMessage(exception))
            } else {
                authSession = session
                // Keeps the current devices when already signed in.
                val current = (_state.value as? RemoteHomeState.SignedIn)
                    ?: RemoteHomeState.SignedIn(principal = session.displayLabel(), devices = emptyList())
                _state.value = current.copy(loading = false, refreshing = false, error = userMessage(exception))
            }
            null
        }

    /**
     * userInitiated shows the refreshing indicator; forcePresence forces a presence refresh
     * without it.
     */
    private suspend fun refreshDevices(session: RemoteAuthSession, userInitiated: Boolean = false, forcePresence: Boolean = false): Boolean {
        val currentState = _state.value as? RemoteHomeState.SignedIn
        _state.value = (currentState ?: RemoteHomeState.SignedIn(principal = session.displayLabel(), devices = emptyList()))
            .copy(loading = true, refreshing = userInitiated, error = null)
        val refreshResult = runCatching {
            lifecycleCoordinator.refreshPresence(userInitiated || forcePresence)
        }
        refreshResult.fold(
            onSuccess = { devices ->
                val refreshedSession = authStore.load() ?: error("remote auth session disappeared after presence refresh")
                authSession = refreshedSession
                val mappedDevices = devices.map { it.toUi() }
                val latestState = _state.value as? RemoteHomeState.SignedIn
                val stateDevices = latestState?.devices
                    ?: currentState?.devices
                    ?: emptyList()
                val mergedDevices = withLocalSessionProjection(
                    mergeRemoteDevicesAfterRefresh(
                        mappedDevices,
                        stateDevices,
                    ),
                    localSessionProjectionRows,
                )
                val composers = latestState?.newSessionComposers
                    ?: emptyMap()
                val filteredComposers = newSessionComposersAfterPresenceRefresh(
                    composers,
                    mergedDevices,
                )
                _state.value = RemoteHomeState.SignedIn(
                    principal = refreshedSession.displayLabel(),
                    devices = withSeenState(mergedDevices, seenState, currentSeenPrincipalKey(), viewingSessionKey),
                    loading = false,
                    refreshing = false,
                    newSessionComposers = filteredComposers,
                )
                applyLiveComputerConnections()
                return true
            },
            onFailure = { exception -> handleManagerFailure(exception) },
        )
        // Reached only on failure; onSuccess returns true from the function through the inline
        // fold.
        return false
    }

}
