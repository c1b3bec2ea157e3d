/*
 * A view model that restores a stored sign-in in init, keeps the device list in step with live
 * connections and seen state, and completes an OAuth redirect into a signed-in session. All UI
 * state goes through the single MutableStateFlow `_state`, exposed read-only as `state`. The OAuth
 * fields `pendingAuth` and `pendingOAuthClient` must already be set before `handleOAuthRedirect`
 * runs. On success it saves the session, clears both pending fields, starts the connection service
 * and refreshes devices. `authSession` is shared with the device catalog through its loadSession
 * lambda.
 */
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
    /**
     * The loadSession lambda reads `authSession` each time it is called, not at construction. It
     * falls back to `authStore.load()`, and if both are null, checkNotNull throws
     * IllegalStateException.
     */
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
    /**
     * The state starts as SignedOut, and only code run from init or from a redirect replaces it.
     */
    private val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.SignedOut())
    val state: StateFlow<RemoteHomeState> = _state
    private var authSession: RemoteAuthSession? = null
    private var pendingAuth: PendingRemoteAuthorization? = null
    private var pendingOAuthClient: RemoteOAuthClient? = null
    /**
     * This stays null until seenStore.state first emits, and observeSeenStore is its only writer.
     */
    private var seenState: SeenState? = null
    private var viewingSessionKey: String? = null
    private var localSessionProjectionRows: List<SessionEntity> = emptyList()

    /**
     * Kotlin runs property initializers in textual order, and this block comes after all of them,
     * so the collectors started here see every field already set.
     */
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
                // copy keeps every other SignedIn field, and only the devices are recomputed from
                // the latest seen state, principal key and viewed session.
                _state.value = current.copy(
                    devices = withSeenState(current.devices, latest, currentSeenPrincipalKey(), viewingSessionKey),
                )
            }
        }
    }

    private fun handleOAuthRedirect(uri: Uri) {
        // Local copies let the null check smart-cast the values, and the launched coroutine keeps
        // using them even if the fields change later.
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
                // Clearing both fields makes a repeated redirect for the same authorization take
                // the expired branch above.
                this@RemoteHomeViewModel.pendingAuth = null
                this@RemoteHomeViewModel.pendingOAuthClient = null
                RemoteConnectionService.start(getApplication())
                refreshDevices(session)
            } catch (exception: CancellationException) {
                // Cancellation must propagate; catching it as a failure would sign the user out
                // when the scope is cancelled.
                throw exception
            } catch (exception: Exception) {
                // This failure path does not reset pendingAuth, pendingOAuthClient or the saved
                // store.
                _state.value = signedOutState(userMessage(exception))
            }
        }
    }

}
