package com.zallaro.remote.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.RemoteLifecycleCoordinator
import com.zallaro.remote.data.SessionRepository
import com.zallaro.remote.data.db.AppDatabase
import com.zallaro.remote.data.db.SessionEntity
import com.zallaro.remote.data.remote.PendingRemoteAuthorization
import com.zallaro.remote.data.remote.RemoteAuthLifecycleCoordinator
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteClientDeviceStore
import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.data.remote.RemoteOAuthClient
import com.zallaro.remote.data.remote.RemoteOAuthRegion
import com.zallaro.remote.data.seen.SeenState
import com.zallaro.remote.data.seen.SeenStore
import com.zallaro.remote.data.settings.SettingsStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RemoteHomeViewModel(application: Application) : AndroidViewModel(application) {
    internal val authStore = RemoteAuthStore.get(application)
    internal val clientDeviceStore = RemoteClientDeviceStore.get(application)
    private val oauthClient = RemoteOAuthClient(RemoteConfig.oauth)
    internal val connection = ConnectionManager.get(application)
    private val authLifecycle = RemoteAuthLifecycleCoordinator.get(application)
    private val lifecycleCoordinator = RemoteLifecycleCoordinator.get(application)
    private val repository = SessionRepository.get(AppDatabase.get(application))
    private val seenStore = SeenStore.get(application)
    internal val settingsStore = SettingsStore.get(application)
    val connectionState: StateFlow<ConnectionState> = connection.connectionState
    val activeEndpointId: StateFlow<String?> = connection.activeEndpointId
    val activeComputerId: StateFlow<String> = connection.activeComputerId

    val computerConnectionStates: StateFlow<Map<String, ConnectionState>> = connection.computerConnectionStates

    val endpointConnectionStates: StateFlow<Map<String, ConnectionState>> = connection.endpointConnectionStates

    internal val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.Loading)
    val state: StateFlow<RemoteHomeState> = _state.asStateFlow()
    /**
     * The extra buffer lets tryEmit and emit return without waiting for a collector until 8 events
     * are queued.
     */
    internal val _events = MutableSharedFlow<RemoteHomeEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<RemoteHomeEvent> = _events.asSharedFlow()

    internal var pendingAuth: PendingRemoteAuthorization? = null
    internal var pendingOAuthClient: RemoteOAuthClient? = null
    internal var selectedOAuthRegion: RemoteOAuthRegion = RemoteConfig.DefaultOAuthRegion
    internal var authSession: RemoteAuthSession? = null
    internal var liveComputerIds: Set<String> = emptySet()
    private var viewingSessionKey: String? = null

    private val routeConnectionJobs = mutableMapOf<String, Job>()
    private val routeConnectionIntents = RemoteRouteConnectionIntentStore()
    internal var seenState: SeenState = SeenState(emptySet(), emptyMap())
    private var localSessionProjectionRows: List<SessionEntity> = emptyList()
    private var pendingLocalSessionProjectionRows: List<SessionEntity>? = null
    private var appliedInitialLocalSessionProjection = false
    private var localSessionProjectionApplyJob: Job? = null

    init {
        observeAuthStore()
        observeOAuthRedirects()
        observeLocalSessionProjection()
        observeConnectionState()
        observeSeenStore()
        restoreAuthSession()
    }

    private fun observeLocalSessionProjection() {
        viewModelScope.launch {
            repository.sessions().collect { sessions ->
                if (!appliedInitialLocalSessionProjection) {
                    pendingLocalSessionProjectionRows = sessions
                    return@collect
                }
                applyLocalSessionProjection(sessions)
            }
        }
    }

    fun signIn() {
        // Sign-in starts only from SignedOut and not while one is already running. State is set to
        // signingIn before the coroutine launches, so a repeated call returns here instead of
        // starting a second receiver.
        val current = _state.value as? RemoteHomeState.SignedOut ?: return
        if (current.signingIn) return
        val defaultRegion = RemoteConfig.DefaultOAuthRegion
        selectedOAuthRegion = defaultRegion
        val oauthConfig = RemoteConfig.oauth(defaultRegion)
        if (!oauthConfig.isConfigured || !RemoteConfig.manager.isConfigured) {
            _state.value = RemoteHomeState.SignedOut(false, true, "Remote client config missing", defaultRegion)
            return
        }
        val client = RemoteOAuthClient(oauthConfig)
        _state.value = RemoteHomeState.SignedOut(signingIn = true, selectedRegion = defaultRegion)
        viewModelScope.launch {
            val receiver = authLifecycle.startReceiver()
            val firstPending = runCatching {
                client.startAuthorization(receiver.redirectUri)
            }.getOrElse { error ->
                authLifecycle.stopReceiver(receiver)
                _state.value = RemoteHomeState.SignedOut(error = error.message, selectedRegion = defaultRegion)
                return@launch
            }
            // Only a receiver this call manages to claim gets stored as pendingAuth and opens the
            // browser. Otherwise it is stopped so it is not left running, and the state is left
            // untouched.
            if (!authLifecycle.claimReceiver(receiver)) {
                authLifecycle.stopReceiver(receiver)
                return@launch
            }
            pendingAuth = firstPending
            _events.emit(RemoteHomeEvent.OpenBrowser(firstPending.authorizationUrl))
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Does nothing when no fresh session can be obtained.
            val session = ensureFreshSession() ?: return@launch
            refreshDevices(session, showLoading = true)
        }
    }

    fun clearError(message: String) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        // The error is cleared only if it is still the one shown, so a newer error set in the
        // meantime is kept.
        if (current.error == message) {
            _state.value = current.copy(error = null)
        }
    }

    fun cancelSignIn() {
        // Pending authorization is dropped even if the state is no longer SignedOut. Only an
        // in-progress sign-in changes the visible state.
        pendingAuth = null
        pendingOAuthClient = null
        (_state.value as? RemoteHomeState.SignedOut)?.let { current ->
            if (current.signingIn) {
                _state.value = current.copy(signingIn = false, error = null)
            }
        }
    }

    fun connect(endpointId: String, sessionId: String) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        // The first device project whose endpoint matches and which holds the session wins.
        // Devices that have not loaded yet count as an empty list.
        val hit = current.devices.orEmpty()
            .asSequence()
            .flatMap { device -> device.projects.asSequence().map { project -> device to project } }
            .firstOrNull { (_, project) ->
                project.endpointId == endpointId && project.sessions.any { it.id == sessionId }
            }
        if (hit == null) {
            setSignedInError("工作空间不存在")
            return
        }
        val ui = hit.second
        val session = ui.sessions.firstOrNull { it.id == sessionId }
        if (session == null) {
            setSignedInError("会话不存在")
            return
        }
        if (!ui.online) {
            setSignedInError("工作空间离线")
            return
        }
        if (session.archived) {
            setSignedInError("会话已归档")
            return
        }
        // When an existing route can be reused, the session opens at once without connecting.
        // tryEmit does not suspend, so the event is dropped if the 8-slot buffer is full.
        if (selectReusableProjectRoute(ui)) {
            _state.value = current.copy(connectingProjectKey = null, error = null)
            _events.tryEmit(ui.openSessionEvent(session.id))
            return
        }
        viewModelScope.launch {
            connectOnce(ui, routeHint = null, activateRoute = true)
            // This state is built from the snapshot taken when connect was called. It is written,
            // and the open event emitted, after connectOnce returns.
            _state.value = current.copy(connectingProjectKey = null, error = null)
            _events.emit(ui.openSessionEvent(session.id))
        }
    }

    fun supportsNewSessionAttachments(computerId: String, endpointId: String): Boolean =
        connection.supportsNewSessionAttachments(computerId, endpointId)
}
