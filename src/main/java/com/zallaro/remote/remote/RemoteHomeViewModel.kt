/*
 * Drives the remote home screen by holding sign-in, device, session and new-session composer data
 * in one RemoteHomeState flow, with one-shot RemoteHomeEvent events beside it. The init block
 * subscribes to the auth store, OAuth redirects, local session rows, connected computer ids and
 * the seen store, then restores any saved session. Most user actions first call
 * ensureFreshSession, which reuses, enriches or refreshes the stored token. They then load devices
 * or sessions, claim a pair code, or connect a route through ConnectionManager, retrying once with
 * a refreshed session on Unauthorized. Suspended work rereads _state after resuming, so it copies
 * changes made in the meantime.
 */
package com.zallaro.remote.remote

import android.app.Application
import android.net.Uri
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
import com.zallaro.remote.data.remote.RemoteManagerClient
import com.zallaro.remote.data.remote.RemoteManagerDeviceListItem
import com.zallaro.remote.data.remote.RemoteManagerError
import com.zallaro.remote.data.remote.RemoteManagerSessionProjection
import com.zallaro.remote.data.remote.RemoteOAuthClient
import com.zallaro.remote.data.remote.RemoteOAuthRedirectBus
import com.zallaro.remote.data.remote.RemoteOAuthRegion
import com.zallaro.remote.data.remote.remoteAuthPrincipalMatches
import com.zallaro.remote.data.remote.remoteAuthRefreshGenerationMatches
import com.zallaro.remote.data.remoteSessionCacheId
import com.zallaro.remote.data.seen.SeenState
import com.zallaro.remote.data.seen.SeenStore
import com.zallaro.remote.data.settings.SettingsStore
import com.zallaro.remote.rcp.OutgoingAttachment
import com.zallaro.remote.rcp.RemoteRouteHint
import com.zallaro.remote.service.RemoteConnectionService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 远程首页 ViewModel。
 */
class RemoteHomeViewModel(application: Application) : AndroidViewModel(application) {
    internal val authStore = RemoteAuthStore.get(application)
    internal val clientDeviceStore = RemoteClientDeviceStore.get(application)
    /**
     * This client uses RemoteConfig.oauth and serves user-info enrichment and token refresh.
     * Sign-in builds its own client for the region chosen at that moment.
     */
    private val oauthClient = RemoteOAuthClient(RemoteConfig.oauth)
    internal val connection = ConnectionManager.get(application)
    private val authLifecycle = RemoteAuthLifecycleCoordinator.get(application)
    private val lifecycleCoordinator = RemoteLifecycleCoordinator.get(application)
    private val repository = SessionRepository.get(AppDatabase.get(application))
    private val seenStore = SeenStore.get(application)
    internal val settingsStore = SettingsStore.get(application)
    /**
     * These flows come straight from ConnectionManager, so the UI observes connection status
     * without this class keeping a second copy.
     */
    val connectionState: StateFlow<ConnectionState> = connection.connectionState
    val activeEndpointId: StateFlow<String?> = connection.activeEndpointId
    val activeComputerId: StateFlow<String?> = connection.activeComputerId

    val computerConnectionStates: StateFlow<Map<String, ConnectionState>> = connection.computerConnectionStates

    val endpointConnectionStates: StateFlow<Map<String, ConnectionState>> = connection.endpointConnectionStates

    /**
     * Starts as Loading. restoreAuthSession, the last step of init, replaces it with SignedIn or
     * SignedOut.
     */
    internal val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.Loading)
    val state: StateFlow<RemoteHomeState> = _state.asStateFlow()
    /**
     * With eight extra buffer slots, tryEmit in connect fails only when collectors fall more than
     * eight events behind. Replay is zero, so events emitted while nothing collects are not kept.
     */
    internal val _events = MutableSharedFlow<RemoteHomeEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<RemoteHomeEvent> = _events.asSharedFlow()

    /**
     * pendingAuth and pendingOAuthClient work as a pair: a redirect is handled only while both are
     * set. cancelSignIn and clearLocalAuthSession reset both.
     */
    internal var pendingAuth: PendingRemoteAuthorization? = null
    internal var pendingOAuthClient: RemoteOAuthClient? = null
    /**
     * Read by signedOutState and configMissing. signIn, selectOAuthRegion and rememberOAuthRegion
     * set it, and clearing the session resets it to the default region.
     */
    internal var selectedOAuthRegion: RemoteOAuthRegion = RemoteConfig.defaultOAuthRegion
    /**
     * Cached copy of the stored session. ensureFreshSession falls back to authStore.load when this
     * is null.
     */
    internal var authSession: RemoteAuthSession? = null
    /**
     * Computer ids known to be connected. They are merged with connection.connectedComputerIds
     * whenever route reuse or missing links are decided.
     */
    internal var liveComputerIds: Set<String> = emptySet()
    /**
     * Key of the session open on screen. It is passed to withSeenState on every device-list
     * update.
     */
    private var viewingSessionKey: String? = null

    /**
     * Holds at most one job per route scope key. ensureSessionConnected adds entries, and a job
     * removes only its own entry in its finally block.
     */
    private val routeConnectionJobs = mutableMapOf<String, Job>()
    /**
     * Keeps the latest requested target per scope key, so a running job can pick up a retargeted
     * request instead of a second job being started.
     */
    private val routeConnectionIntents = RemoteRouteConnectionIntentStore()
    internal var seenState: SeenState = SeenState(emptySet(), emptyMap())
    /**
     * Latest rows from the repository, stored even while a delayed apply is pending, so
     * refreshDevices and markSessionSeen always see the newest rows.
     */
    private var localSessionProjectionRows: List<SessionEntity> = emptyList()
    /**
     * Rows waiting for the delayed apply. The flag below lets only the very first emission apply
     * at once, and the job reference shows that a flush is already scheduled.
     */
    private var pendingLocalSessionProjectionRows: List<SessionEntity>? = null
    private var appliedInitialLocalSessionProjection = false
    private var localSessionProjectionApplyJob: Job? = null

    /**
     * All collectors are launched first. restoreAuthSession runs last and synchronously replaces
     * the Loading state.
     */
    init {
        observeAuthStore()
        observeOAuthRedirects()
        observeLocalSessionProjection()
        observeConnectionState()
        observeSeenStore()
        restoreAuthSession()
    }

    /**
     * Each observe function launches its collector in viewModelScope, so every subscription ends
     * when the view model is cleared.
     */
    private fun observeAuthStore() {
        viewModelScope.launch { authStore.session.collect(ObserveAuthStoreCollector(this@RemoteHomeViewModel)) }
    }

    private fun observeOAuthRedirects() {
        viewModelScope.launch {
            RemoteOAuthRedirectBus.redirects.collect(ObserveOAuthRedirectsCollector(this@RemoteHomeViewModel))
        }
    }

    private fun observeLocalSessionProjection() {
        // Rows go through enqueueLocalSessionProjection, which coalesces bursts after the first apply.
        viewModelScope.launch {
            repository.sessions().collect(ObserveLocalSessionProjectionCollector(this@RemoteHomeViewModel))
        }
    }

    private fun observeConnectionState() {
        viewModelScope.launch {
            connection.connectedComputerIds.collect(ObserveConnectionStateCollector(this@RemoteHomeViewModel))
        }
    }

    private fun observeSeenStore() {
        viewModelScope.launch { seenStore.state.collect(ObserveSeenStoreCollector(this@RemoteHomeViewModel)) }
    }

    fun signIn() {
        // Sign-in starts only from SignedOut and not while one is already running. State is set to
        // signingIn before the coroutine launches, so a repeated call returns here instead of
        // starting a second attempt.
        val current = _state.value as? RemoteHomeState.SignedOut ?: return
        if (current.signingIn) return
        // The region comes from the SignedOut state and is copied to selectedOAuthRegion, so any
        // later signedOutState shows the same region.
        val region = current.selectedOAuthRegion
        selectedOAuthRegion = region
        val oauthConfig = RemoteConfig.oauth(region)
        // Both the region's OAuth config and the manager config must be set. Otherwise the state
        // becomes SignedOut with configMissing true and an error, and no network work starts.
        if (!oauthConfig.isConfigured || !RemoteConfig.manager.isConfigured) {
            _state.value = RemoteHomeState.SignedOut(false, true, "Remote client config missing", region)
            return
        }
        // A fresh client for the chosen region is handed to SignInAction, separate from
        // oauthClient, which serves refresh and enrichment.
        val client = RemoteOAuthClient(oauthConfig)
        _state.value = RemoteHomeState.SignedOut(signingIn = true, selectedOAuthRegion = region)
        viewModelScope.launch { SignInAction(client, this@RemoteHomeViewModel, region)() }
    }

    /** The region picked on the login screen; the next sign-in uses its issuer. */
    fun selectOAuthRegion(region: RemoteOAuthRegion) {
        val current = _state.value as? RemoteHomeState.SignedOut ?: return
        // Ignored while a sign-in is running. The new state keeps the current error and picks up
        // the region through signedOutState.
        if (current.signingIn) return
        selectedOAuthRegion = region
        _state.value = signedOutState(current.error)
    }

    /**
     * userInitiated sets userRefreshing and forces the presence refresh in refreshDevices. A null
     * session from ensureFreshSession ends the refresh here.
     */
    fun refresh() {
        viewModelScope.launch {
            val session = ensureFreshSession() ?: return@launch
            refreshDevices(session, userInitiated = true)
        }
    }

    /**
     * Clears the error only if it still equals the given text, so dismissing an old message does
     * not hide a newer one.
     */
    fun clearError(message: String) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        if (current.error == message) {
            _state.value = current.copy(error = null)
        }
    }

    /**
     * Drops the pending request and client, so a redirect that arrives later goes to
     * handleOAuthRedirect's expired branch.
     */
    fun cancelSignIn() {
        pendingAuth = null
        pendingOAuthClient = null
        (_state.value as? RemoteHomeState.SignedOut)?.let { current ->
            if (current.signingIn) {
                _state.value = current.copy(signingIn = false, error = null)
            }
        }
    }

    /**
     * Takes the first project on any device whose endpoint matches and which lists the session. It
     * then checks existence, online status and the archived flag in that order, and shows the
     * first failure as a signed-in error.
     */
    fun connect(endpointId: String, sessionId: String) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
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
        // When the project's computer is live and its route can be selected, the session opens at
        // once and any connecting marker is cleared. Otherwise the four-argument connect overload
        // takes over.
        if (selectReusableProjectRoute(ui)) {
            _state.value = current.copy(connectingSessionKey = null, error = null)
            _events.tryEmit(ui.openSessionEvent(session.id))
            return
        }
        // Connect.kt holds the launched body: it marks the session connecting, connects on the
        // session route and opens the session once connected.
        connect(ui, session.id, current, session)
    }

    fun supportsNewSessionAttachments(computerId: String, endpointId: String): Boolean =
        connection.supportsNewSessionAttachments(computerId, endpointId)


    /**
     * Creates a session in a project and submits its first message. onCompleted gets true only
     * when creation succeeds, and the early returns before the launch never call it.
     */
    fun createSessionInProject(
        endpointId: String,
        projectId: String,
        text: String,
        attachments: List<OutgoingAttachment>,
        clientMessageId: String,
        onCompleted: (Boolean) -> Unit,
    ) {
        val message = text.trim()
        if (message.isBlank()) return
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        // Only one creation runs at a time. creatingSessionProjectId is set inside the coroutine
        // and cleared in finally.
        if (current.creatingSessionProjectId != null) return
        val project = current.devices.asSequence()
            .flatMap { device -> device.projects.asSequence() }
            .firstOrNull { candidate -> candidate.endpointId == endpointId && candidate.id == projectId }
        if (project == null) {
            setSignedInError("工作空间不存在")
            return
        }
        if (!project.online) {
            setSignedInError("工作空间离线")
            return
        }
        if (!project.sessionsLoaded) {
            setSignedInError("会话仍在加载")
            return
        }
        viewModelScope.launch {
            setCreatingProject(project.id)
            // This return comes before the try, so it clears the creating marker and reports false
            // itself.
            val session = ensureFreshSession()
            if (session == null) {
                onCompleted(false)
                setCreatingProject(null)
                return@launch
            }
            try {
                // Reuse an existing route to the project when possible, otherwise connect to it.
                if (!selectReusableProjectRoute(project)) {
                    // current is the state captured before the launch. connectWithRetry uses it
                    // only if the state has left SignedIn by the time the connect ends.
                    val connected = connectWithRetry(session, current, project, projectRoute(project))
                    if (!connected) {
                        onCompleted(false)
                        return@launch
                    }
                }
                // If the state is no longer SignedIn after connecting, the coroutine returns
                // without calling onCompleted, while finally still clears the creating marker.
                val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return@launch
                // The composer is read after the connect, so mode, model and draft changes made
                // meanwhile are used.
                val composer = signedIn.newSessionComposers[newSessionComposerKey(endpointId, projectId)]
                onCompleted(createSessionInProjectOnce(project, message, composer, attachments, clientMessageId))
            } finally {
                setCreatingProject(null)
            }
        }
    }

    /**
     * Marks the composer as loading, then loads the saved model choice and the model list on the
     * IO dispatcher. A second call while loading is ignored.
     */
    fun loadNewSessionComposer(
        endpointId: String,
        projectId: String,
        workspaceRootHash: String?,
    ) {
        val key = newSessionComposerKey(endpointId, projectId)
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        val existing = signedIn.newSessionComposers[key]
        if (existing?.loading == true) return
        _state.value = signedIn.copy(
            newSessionComposers = signedIn.newSessionComposers + (
                key to (existing ?: NewSessionComposerUiState()).copy(loading = true)
                ),
        )
        viewModelScope.launch {
            val defaultSelection = withContext(Dispatchers.IO) {
                LoadNewSessionComposerPreferredSelection(this@RemoteHomeViewModel, endpointId)()
            }
            val modelState = runCatching {
                withContext(Dispatchers.IO) {
                    LoadNewSessionComposerModelList(this@RemoteHomeViewModel, projectId, endpointId, workspaceRootHash.orEmpty())()
                }
            }
            // State is reread after the IO work, so composer edits made during loading are kept
            // and only the catalog, the default selection and the loading flag change.
            val current = _state.value as? RemoteHomeState.SignedIn ?: return@launch
            val composer = current.newSessionComposers[key] ?: NewSessionComposerUiState()
            // The saved model selection only applies when nothing has been picked yet.
            val selected = if (composer.selectedProviderId == null && composer.selectedModelId == null && defaultSelection != null) {
                composer.copy(
                    selectedProviderId = defaultSelection.providerId,
                    selectedModelId = defaultSelection.modelId,
                )
            } else {
                composer
            }
            // withModelCatalog applies only when the list loaded. A failed load keeps the composer
            // as it is and just sets loading to false.
            val next = (modelState.getOrNull()?.let { selected.withModelCatalog(it) } ?: selected)
                .copy(loading = false)
            _state.value = current.copy(newSessionComposers = current.newSessionComposers + (key to next))
        }
    }

    fun setNewSessionMode(endpointId: String, projectId: String, mode: String, goalObjective: String? = null) {
        updateNewSessionComposer(endpointId, projectId, SetNewSessionModeUpdate(mode, goalObjective))
    }

    fun setNewSessionToolPermission(endpointId: String, projectId: String, toolApprovalMode: String) {
        updateNewSessionComposer(endpointId, projectId, SetNewSessionToolPermissionUpdate(toolApprovalMode))
    }

    fun setNewSessionModel(endpointId: String, projectId: String, providerId: String, modelId: String) {
        // The update also clears the reasoning effort chosen for the previous model.
        updateNewSessionComposer(endpointId, projectId, SetNewSessionModelUpdate(providerId, modelId))
        // The choice is also saved per endpoint in the background. runCatching swallows save
        // failures, so the UI choice stays even if saving fails.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { settingsStore.setNewSessionModelSelection(endpointId, providerId, modelId) }
        }
    }

    /** 设置新会话页面的推理强度草稿。 */
    fun setNewSessionReasoning(endpointId: String, projectId: String, effort: String) =
        updateNewSessionComposer(endpointId, projectId, SetNewSessionReasoningUpdate(effort))

    /**
     * Applies an update function to the composer stored under endpointId:projectId, starting from
     * a default composer when none exists. Does nothing while signed out.
     */
    private fun updateNewSessionComposer(
        endpointId: String,
        projectId: String,
        update: (NewSessionComposerUiState) -> NewSessionComposerUiState,
    ) {
        val currentState = _state.value as? RemoteHomeState.SignedIn ?: return
        val key = newSessionComposerKey(endpointId, projectId)
        val current = currentState.newSessionComposers[key] ?: NewSessionComposerUiState()
        _state.value = currentState.copy(newSessionComposers = currentState.newSessionComposers + (key to update(current)))
    }

    /** 确保会话所在的 backend 已连接；同一路由重复调用不会重复建连。 */
    fun ensureSessionConnected(
        computerId: String?,
        projectId: String?,
        endpointId: String,
        sessionId: String,
    ) {
        // The connecting key prefers the scoped project's cache key and falls back to
        // remoteSessionCacheId when that project is not in the list.
        val scopedUi = findProjectByScope(computerId, projectId, endpointId)
        val sessionKey = scopedUi
            ?.let { project -> project.remoteSessionCacheKey(sessionId) }
            ?: remoteSessionCacheId(endpointId, sessionId)
        // The intent is stored before any check, so a job already running for this scope key sees
        // the new target in its loop.
        val intent = RemoteRouteConnectionIntent(computerId, projectId, endpointId, sessionId, sessionKey)
        val key = intent.connectionScopeKey
        routeConnectionIntents.update(intent)
        val existingUi = scopedUi ?: findProjectByEndpoint(endpointId)
        // If a live route can be reused, no connect starts. The stored intent is dropped unless a
        // job for the scope is still running and will consume it.
        if (existingUi != null && selectReusableProjectRoute(existingUi)) {
            if (routeConnectionJobs[key]?.isActive != true) {
                routeConnectionIntents.remove(key)
            }
            clearConnectingSessionKey(sessionKey)
            return
        }
        // The connecting marker moves to the newest session key even when an existing job ends up
        // serving the request.
        val currentState = _state.value
        if (currentState is RemoteHomeState.SignedIn) {
            _state.value = currentState.copy(connectingSessionKey = sessionKey)
        }
        val existingJob = routeConnectionJobs[key]
        // A running job for the scope is left to read the updated intent, and no second job is
        // started.
        if (existingJob?.isActive == true) {
            return
        }

        // The job is created LAZY and put into the map before start. That way the identity check
        // in finally matches this job even if the body finishes straight away.
        lateinit var connectionJob: Job
        connectionJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // Reads the intent, a fresh session and the project. A missing project triggers
                // one device refresh before the search is repeated.
                var intentValue = routeConnectionIntents.latest(key) ?: return@launch
                var currentSession = ensureFreshSession() ?: return@launch
                var previousState = _state.value as? RemoteHomeState.SignedIn
                var ui = findProjectByScope(intentValue.computerId, intentValue.projectId, intentValue.endpointId)
                if (ui == null) {
                    refreshDevices(currentSession)
                    ui = findProjectByScope(intentValue.computerId, intentValue.projectId, intentValue.endpointId)
                }
                // The route may have been retargeted while suspended; resolve again for the latest intent.
                while (routeConnectionIntents.latest(key) != intentValue) {
                    intentValue = routeConnectionIntents.latest(key) ?: return@launch
                    currentSession = ensureFreshSession() ?: return@launch
                    previousState = _state.value as? RemoteHomeState.SignedIn
                    ui = findProjectByScope(intentValue.computerId, intentValue.projectId, intentValue.endpointId)
                    if (ui == null) {
                        refreshDevices(currentSession)
                        ui = findProjectByScope(intentValue.computerId, intentValue.projectId, intentValue.endpointId)
                    }
                }
                val finalProject = ui
                if (finalProject == null) {
                    connection.reportUserError("工作空间不存在", intentValue.computerId, intentValue.projectId, intentValue.endpointId, intentValue.sessionId)
                    return@launch
                }
                // An offline project or an archived session ends the job without an error. finally
                // still clears the connecting marker.
                if (!finalProject.online) return@launch
                val finalSession = finalProject.sessions.firstOrNull { candidate -> candidate.id == intentValue.sessionId }
                if (finalSession?.archived == true) return@launch
                // Falls back to the state seen while resolving the route.
                val signedIn = _state.value as? RemoteHomeState.SignedIn ?: previousState
                val alreadyReady = selectReusableProjectRoute(finalProject)
                var connected = true
                if (!alreadyReady) {
                    // Connects on the session route without activating it. errorRouteScopeKey
                    // makes errors report against the latest intent for this scope. If no
                    // signed-in state was ever seen, an empty SignedIn built from the session
                    // label stands in.
                    connected = connectWithRetry(
                        session = currentSession,
                        previousState = signedIn ?: RemoteHomeState.SignedIn(currentSession.displayLabel(), emptyList()),
                        computer = finalProject,
                        routeHint = sessionRoute(finalProject, intentValue.sessionId),
                        activateRoute = false,
                        errorRouteScopeKey = key,
                    )
                }
                // After connecting, the latest intent is reread, and its project, or else any
                // project on its endpoint, is selected as the route.
                if (connected) {
                    intentValue = routeConnectionIntents.latest(key) ?: intentValue
                    val connectedUi = findProjectByScope(intentValue.computerId, intentValue.projectId, intentValue.endpointId)
                        ?: findProjectByEndpoint(intentValue.endpointId)
                    connectedUi?.let(::selectReusableProjectRoute)
                }
            } finally {
                // Only the job that still owns the map entry cleans up. It removes its intent and
                // clears the connecting marker if that marker still equals the intent's key.
                if (routeConnectionJobs[key] === connectionJob) {
                    routeConnectionJobs.remove(key)
                    val activeKey = routeConnectionIntents.remove(key)?.sessionKey
                    if (activeKey != null) clearConnectingSessionKey(activeKey)
                }
            }
        }
        routeConnectionJobs[key] = connectionJob
        connectionJob.start()
    }

    /**
     * Records which session is on screen and reapplies seen state, so that session shows as
     * viewed.
     */
    fun beginViewingSession(
        computerId: String?,
        projectId: String?,
        endpointId: String,
        sessionId: String,
    ) {
        val project = resolveProjectForSession(computerId, projectId, endpointId, sessionId)
        // Keys are tried in order: canonicalSessionKey, the resolved project's cache key, then
        // remoteSessionCacheId(endpointId, sessionId). So a key always exists here.
        val stableKey = canonicalSessionKey(computerId, projectId, endpointId, sessionId)
            ?: project?.let { it.remoteSessionCacheKey(sessionId) }
            ?: remoteSessionCacheId(endpointId, sessionId)
        viewingSessionKey = stableKey
        applySeenState()
    }

    fun endViewingSession(
        computerId: String?,
        projectId: String?,
        endpointId: String,
        sessionId: String,
    ) {
        val project = resolveProjectForSession(computerId, projectId, endpointId, sessionId)
        val stableKey = canonicalSessionKey(computerId, projectId, endpointId, sessionId)
            ?: project?.let { it.remoteSessionCacheKey(sessionId) }
            ?: remoteSessionCacheId(endpointId, sessionId)
        // Marks the session seen before clearing the viewing key. The key is cleared when it
        // equals either the stable key or the endpoint-based id, because beginViewingSession may
        // have stored either.
        markSessionSeen(computerId, projectId, endpointId, sessionId)
        if (viewingSessionKey == stableKey || viewingSessionKey == remoteSessionCacheId(endpointId, sessionId)) {
            viewingSessionKey = null
        }
    }

    fun markSessionSeen(
        computerId: String?,
        projectId: String?,
        endpointId: String,
        sessionId: String,
    ) {
        val project = resolveProjectForSession(computerId, projectId, endpointId, sessionId)
        val localCacheId = remoteSessionCacheId(endpointId, sessionId)
        // Unlike the viewing methods, there is no fallback to the endpoint-based id. A session
        // with no canonical key and no resolved project is never marked.
        val stableKey = canonicalSessionKey(computerId, projectId, endpointId, sessionId)
            ?: project?.let { it.remoteSessionCacheKey(sessionId) }
            ?: return
        val session = project?.sessions?.firstOrNull { it.id == sessionId }
        // latestSeenMarker receives the session from state, the latest local rows and the
        // endpoint-based id as a legacy key. When it yields no marker, nothing is recorded.
        val latestMarker = latestSeenMarker(
            sessionKey = stableKey,
            session = session,
            rows = localSessionProjectionRows,
            legacySessionKey = localCacheId,
        ) ?: return
        // applySeenState runs only when rememberSeenMarker actually changed the in-memory seen
        // state.
        val changed = rememberSeenMarker(stableKey, latestMarker)
        if (changed) {
            applySeenState()
        }
    }

    fun loadDeviceSessions(deviceId: String) {
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        // setSignedInError returns Unit, so this line sets the error and leaves in one expression.
        // Loading then happens only if some project has not loaded its sessions.
        val device = signedIn.devices.firstOrNull { it.id == deviceId }
            ?: return setSignedInError("电脑不存在")
        if (device.projects.isEmpty()) return
        val needsSessions = device.projects.any { !it.sessionsLoaded }
        if (!needsSessions) return
        viewModelScope.launch {
            val session = ensureFreshSession() ?: return@launch
            loadDeviceSessions(session, device.id)
        }
    }

    /**
     * Reloads on user request even when sessions are already loaded, but not while that same
     * device is loading.
     */
    fun refreshDeviceSessions(deviceId: String) {
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        val device = signedIn.devices.firstOrNull { it.id == deviceId }
            ?: return setSignedInError("电脑不存在")
        if (signedIn.loadingSessionsDeviceId == device.id) return
        viewModelScope.launch {
            val session = ensureFreshSession() ?: return@launch
            loadDeviceSessions(session, device.id, userInitiated = true)
        }
    }

    fun claimPairCode(pairCode: String) {
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        // The code is normalized first. A blank result sets an error, and the error is set even
        // when a pairing is already running.
        val code = normalizeRemotePairCode(pairCode)
        if (code.isBlank()) {
            _state.value = signedIn.copy(error = "请输入配对码")
            return
        }
        if (signedIn.pairing) return
        viewModelScope.launch {
            // The pairing flag is set from a snapshot taken inside the coroutine. finishPairing
            // clears it when no session is available.
            val launchSnapshot = _state.value as? RemoteHomeState.SignedIn ?: return@launch
            _state.value = launchSnapshot.copy(pairing = true, error = null)
            val session = ensureFreshSession()
            if (session == null) {
                finishPairing()
                return@launch
            }
            claimPairCodeWithRetry(session, code)
        }
    }

    /**
     * Extracts a code from the scanned text and passes it to claimPairCode, which normalizes it
     * again.
     */
    fun claimScannedPairValue(value: String) {
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        val code = remotePairCodeFromScan(value)
        if (code.isBlank()) {
            _state.value = signedIn.copy(error = "配对码无效")
            return
        }
        claimPairCode(code)
    }

    /**
     * With a stored session, the state becomes SignedIn with an empty, refreshing device list and
     * the connection service starts before any network call. Without one, the state becomes
     * SignedOut.
     */
    private fun restoreAuthSession() {
        val session = authStore.load()
        if (session == null) {
            _state.value = signedOutState()
            return
        }
        rememberOAuthRegion(session)
        authSession = session
        RemoteConnectionService.start(getApplication())
        _state.value = RemoteHomeState.SignedIn(
            accountLabel = session.displayLabel(),
            devices = emptyList(),
            refreshing = true,
        )
        // Devices load only after ensureFreshSession, which may enrich or refresh the restored
        // token first.
        viewModelScope.launch {
            val currentSession = ensureFreshSession() ?: return@launch
            refreshDevices(currentSession)
        }
    }

    /**
     * Needs both pending values from the sign-in that started the request. If either is missing,
     * the state becomes SignedOut with an expiry message.
     */
    internal fun handleOAuthRedirect(uri: Uri) {
        val pendingAuth = this.pendingAuth
        val pendingOAuthClient = this.pendingOAuthClient
        if (pendingAuth == null || pendingOAuthClient == null) {
            _state.value = signedOutState("remote auth session expired")
            return
        }
        // HandleOAuthRedirect.kt exchanges the code with the client that created the request.
        handleOAuthRedirect(pendingOAuthClient, uri, pendingAuth)
    }

    /**
     * Returns a usable session or null. An unexpired session is returned as is when it has user
     * info and enriched when it lacks it, and an expired one is refreshed. With no session at all,
     * it signs out through clearAuthSession.
     */
    internal suspend fun ensureFreshSession(): RemoteAuthSession? {
        val currentSession = authSession ?: authStore.load()
        if (currentSession == null) {
            clearAuthSession("remote auth required")
            return null
        }
        authSession = currentSession
        if (!currentSession.isExpired()) {
            if (currentSession.user == null) return enrichAuthSession(currentSession)
            return currentSession
        }
        return refreshAuthSession(currentSession)
    }

    /**
     * Saves the enriched session only if the store still holds the input session. Otherwise it
     * adopts what is stored now when it belongs to the same principal, or returns null.
     */
    private suspend fun enrichAuthSession(session: RemoteAuthSession): RemoteAuthSession? =
        try {
            val enriched = oauthClient.enrichUserInfo(session)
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
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // treated as an enrichment failure.
            throw exception
        } catch (_: Exception) {
            // Keep the old session unless another refresh replaced it for the same principal.
            val latest = authStore.load()
            when {
                // A matching refresh generation means this session is still current, so it stays
                // in use. A newer session for the same principal is adopted, and anything else
                // gives null.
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
            // The refresh runs through authLifecycle, with oauthClient::refresh as the function it
            // calls, and its result becomes the cached session.
            val refreshed = authLifecycle.refreshSingleFlight(
                source = session,
                refresh = oauthClient::refresh,
            )
            authSession = refreshed
            refreshed
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Failures that remoteHomeShouldClearAuthAfterRefreshFailure accepts sign out locally,
            // without authLifecycle.signOut. Other failures keep the old session, stop both
            // refreshing flags and show the error. Both branches return null.
            if (remoteHomeShouldClearAuthAfterRefreshFailure(exception)) {
                clearLocalAuthSession(userMessage(exception))
            } else {
                authSession = session
                val current = (_state.value as? RemoteHomeState.SignedIn)
                    ?: RemoteHomeState.SignedIn(accountLabel = session.displayLabel(), devices = emptyList())
                _state.value = current.copy(refreshing = false, userRefreshing = false, error = userMessage(exception))
            }
            null
        }

    /**
     * Returns true only on success. The state switches to refreshing first, building a SignedIn
     * from the session label when the state was SignedOut or Loading.
     */
    internal suspend fun refreshDevices(session: RemoteAuthSession, userInitiated: Boolean = false, forcePresence: Boolean = false): Boolean {
        val currentState = _state.value as? RemoteHomeState.SignedIn
        _state.value = (currentState ?: RemoteHomeState.SignedIn(accountLabel = session.displayLabel(), devices = emptyList()))
            .copy(refreshing = true, userRefreshing = userInitiated, error = null)
        val refreshResult = runCatching {
            // Presence is forced when the user asked for the refresh or forcePresence is set.
            lifecycleCoordinator.refreshPresence(userInitiated || forcePresence)
        }
        // On success the stored session is reloaded, since the presence refresh may have replaced
        // it. The new devices are merged with the latest state's list, then local rows and seen
        // state are applied, composers are filtered against the merged devices, and live flags are
        // recomputed.
        refreshResult.fold(
            onSuccess = { devices ->
                val refreshedSession = authStore.load() ?: error("remote auth session disappeared after presence refresh")
                authSession = refreshedSession
                val mappedDevices = devices.map { it.toUi() }
                val latestState = _state.value as? RemoteHomeState.SignedIn
                val stateDevices = latestState?.devices
                    ?: currentState?.devices
                    ?: emptyList()
                val mergedDevices = mergeRemoteDevicesAfterRefresh(
                    mappedDevices,
                    stateDevices,
                ).withLocalSessionProjection(localSessionProjectionRows)
                val composers = latestState?.newSessionComposers
                    ?: emptyMap()
                val filteredComposers = newSessionComposersAfterPresenceRefresh(
                    composers,
                    mergedDevices,
                )
                _state.value = RemoteHomeState.SignedIn(
                    accountLabel = refreshedSession.displayLabel(),
                    devices = mergedDevices.withSeenState(seenState, currentSeenPrincipalKey(), viewingSessionKey),
                    refreshing = false,
                    userRefreshing = false,
                    newSessionComposers = filteredComposers,
                )
                applyLiveComputerConnections()
                return true
            },
            onFailure = { exception -> handleManagerFailure(exception) },
        )
        // Reached only after the failure branch, because success returns from inside the inline
        // fold lambda.
        return false
    }

    /**
     * retryOnUnauthorized allows exactly one retry with a refreshed session.
     */
    private suspend fun loadDeviceSessions(
        session: RemoteAuthSession,
        deviceId: String,
        retryOnUnauthorized: Boolean = true,
        userInitiated: Boolean = false,
    ) {
        val signed = _state.value as? RemoteHomeState.SignedIn ?: return
        val device = signed.devices.firstOrNull { it.id == deviceId }
        if (device == null) {
            setSignedInError("\u7535\u8111\u4e0d\u5b58\u5728")
            return
        }

        // Loading ids are set on the state read at the start. userLoadingSessionsDeviceId is set
        // only for user-driven loads.
        _state.value = signed.copy(
            loadingSessionsDeviceId = deviceId,
            userLoadingSessionsDeviceId = if (userInitiated) deviceId else null,
            error = null,
        )
        runCatching {
            // Every request runs on the IO dispatcher. The first failing request ends the map, so
            // one failure fails the whole load.
            withContext(Dispatchers.IO) {
                val clientIdentity = clientDeviceStore.loadOrCreate()
                val client = RemoteManagerClient(RemoteConfig.manager.baseUrl, session.accessToken)
                // One request per distinct endpoint of the device's projects
                val endpointLoads = device.projects
                    .distinctBy { project -> project.endpointId }
                    .map { project ->
                        val response = client.listEndpointSessions(project.endpointId, clientIdentity)
                        RemoteEndpointSessionLoad(
                            endpointId = project.endpointId,
                            status = response.endpoint.status,
                            hostPublicKey = device.hostPublicKey,
                            sessions = response.sessions.map { it.toUi() },
                        )
                    }
                // Each endpoint load is folded into the device in turn. For example, projects on
                // endpoints A, A and B give two requests and two withLoadedEndpointSessions steps.
                var updatedDevice: RemoteDeviceUi = device
                endpointLoads.forEach { sessionLoad ->
                    updatedDevice = updatedDevice.withLoadedEndpointSessions(sessionLoad)
                }
                updatedDevice
            }
        }.onSuccess { loadedDevice ->
            val current = _state.value as? RemoteHomeState.SignedIn ?: return
            // Only the loaded device is replaced in the latest list, so other devices keep changes
            // made during the requests.
            val updatedDevices = current.devices.map { item ->
                if (item.id == deviceId) loadedDevice else item
            }
            _state.value = current.copy(
                devices = updatedDevices.withSeenState(seenState, currentSeenPrincipalKey(), viewingSessionKey),
                loadingSessionsDeviceId = null,
                userLoadingSessionsDeviceId = null,
                error = null,
            )
            // After the state update, seen entries are seeded, live flags are recomputed and
            // device links are checked, preferring this device.
            seedSeenIfNeeded(session, loadedDevice)
            applyLiveComputerConnections()
            ensureDeviceLinksForSignedIn(preferredDeviceId = deviceId)
        }.onFailure { error ->
            if (error is RemoteManagerError.Unauthorized && retryOnUnauthorized) {
                // The retry passes retryOnUnauthorized false. If the refresh yields null nothing
                // more happens here, because refreshAuthSession has already updated the state.
                refreshAuthSession(session)?.let { refreshed ->
                    loadDeviceSessions(
                        session = refreshed,
                        deviceId = deviceId,
                        retryOnUnauthorized = false,
                        userInitiated = userInitiated,
                    )
                }
                return
            }
            handleManagerFailure(error)
        }
    }

    private suspend fun claimPairCodeWithRetry(
        session: RemoteAuthSession,
        pairCode: String,
        retryOnUnauthorized: Boolean = true,
    ) {
        runCatching {
            // Success clears the pairing flag, emits PairClaimed, then refreshes devices with
            // forcePresence true.
            withContext(Dispatchers.IO) { connection.claimRemotePairCode(session, pairCode) }
        }.onSuccess {
            finishPairing()
            _events.emit(RemoteHomeEvent.PairClaimed)
            refreshDevices(session, forcePresence = true)
            return
        }.onFailure { error ->
            // An expired session gets one refresh and one more attempt.
            if (error is RemoteManagerError.Unauthorized && retryOnUnauthorized) {
                val refreshed = refreshAuthSession(session)
                // A failed refresh only clears the pairing flag, because refreshAuthSession has
                // already set an error or the signed-out state.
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
     * Writes state only when signed in with pairing set.
     */
    private fun finishPairing() {
        (_state.value as? RemoteHomeState.SignedIn)
            ?.takeIf { it.pairing }
            ?.let { _state.value = it.copy(pairing = false) }
    }

    /**
     * Returns true when the link connects. Unauthorized gets one retry with a refreshed session.
     * Other errors are reported to the connection manager, and offline errors also mark the
     * computer disconnected and refresh devices.
     */
    internal suspend fun connectWithRetry(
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
            // Live ids are copied from the manager right after success, so
            // applyLiveComputerConnections marks the newly connected computer.
            liveComputerIds = connection.connectedComputerIds.value
            applyLiveComputerConnections()
            _state.value =
                (_state.value as? RemoteHomeState.SignedIn ?: previousState).copy(
                    error = null,
                )
            return true
        }.onFailure { error ->
            if (error is CancellationException) throw error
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
            if (isComputerOfflineError(error)) {
                markComputerDisconnected(computer.computerId, message)
                refreshDevices(session)
                return false
            }
            // clearConnectingSession false keeps connectingSessionKey, leaving it to the caller to
            // clear.
            handleManagerFailure(error, clearConnectingSession = false)
            return false
        }
        return false
    }

    /**
     * Runs link setup on the IO dispatcher. A false result becomes an IllegalStateException from
     * check, which connectWithRetry handles like any other failure.
     */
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
        check(connected) { "Remote connect timed out" }
    }

    /**
     * Returns true only on success. A blank workspaceRootHash or goal is sent as null, and the
     * tool approval mode defaults to "normal" when no composer exists.
     */
    private suspend fun createSessionInProjectOnce(
        ui: RemoteProjectUi,
        message: String,
        composer: NewSessionComposerUiState?,
        attachments: List<OutgoingAttachment>,
        clientMessageId: String
    ): Boolean {
        val result = runCatching {
            withContext(Dispatchers.IO) {
                connection.createSessionAndSubmit(
                    ui.endpointId,
                    ui.id,
                    ui.workspaceRootHash?.takeUnless(String::isBlank),
                    message,
                    clientMessageId,
                    composer?.currentModeId,
                    composer?.goalObjective?.trim()?.takeUnless(String::isEmpty),
                    composer?.selectedProviderId,
                    composer?.selectedModelId,
                    composer?.reasoningEffort,
                    composer?.toolApprovalMode ?: "normal",
                    attachments
                )
            }
        }
        // On success the draft is cleared, the new session is added to the project matching both
        // endpoint and id, and it is marked seen before the open event is emitted.
        result.fold(
            onSuccess = { created ->
                composer?.draft?.clearAfterCreation()
                val current = _state.value as? RemoteHomeState.SignedIn
                if (current != null) {
                    val devices = current.devices.map { device ->
                        val projects = device.projects.map { project ->
                            if (project.endpointId == ui.endpointId && project.id == ui.id) {
                                project.withCreatedSession(created.session)
                            } else {
                                project
                            }
                        }
                        device.copy(projects = projects)
                    }
                    _state.value = current.copy(
                        devices = devices.withSeenState(seenState, currentSeenPrincipalKey(), viewingSessionKey)
                    )
                }
                markSessionSeen(ui.computerId, ui.id, ui.endpointId, created.session.id)
                _events.emit(ui.openSessionEvent(created.session.id))
                return true
            },
            onFailure = { error ->
                if (error is CancellationException) throw error
                connection.reportUserError(remoteHomeUserMessage(error), ui.computerId, ui.id, ui.endpointId)
                setSignedInError(remoteHomeUserMessage(error))
            }
        )
        // Reached only after the failure branch. A failure is both reported to the connection
        // manager and shown as a signed-in error.
        return false
    }

    /**
     * For example, endpoint e1 and project p2 give the key e1:p2.
     */
    private fun newSessionComposerKey(endpointId: String, projectId: String): String = "$endpointId:$projectId"

    /**
     * Projects are mapped with the device id and host key, then sorted into sidebar order.
     */
    private fun RemoteManagerDeviceListItem.toUi(): RemoteDeviceUi = RemoteDeviceUi(
        id,
        name,
        platform,
        hostPublicKey,
        status,
        projects.map { project -> project.toProjectUi(id, hostPublicKey) }.sortedByRemoteSidebarOrder()
    )

    /**
     * A null or blank projectId becomes an empty string.
     */
    private fun RemoteManagerSessionProjection.toUi(): RemoteSessionUi = RemoteSessionUi(
        id,
        projectId?.takeUnless(String::isBlank) ?: "",
        endpointId,
        title,
        lifecycle,
        executionStatus,
        updatedAt,
        workspaceRootHash,
        rootLabel,
        projectLabel,
        readRemoteProjectKind(projectKind, "session.projectKind"),
        activityAt,
        preview
    )

    /**
     * Unauthorized signs out fully, including authLifecycle. Other errors update SignedIn, or give
     * SignedOut with the message when not signed in.
     */
    private fun handleManagerFailure(error: Throwable, clearConnectingSession: Boolean = true) {
        if (error is RemoteManagerError.Unauthorized) {
            clearAuthSession("remote auth required")
        } else {
            val current = _state.value as? RemoteHomeState.SignedIn
            if (current != null) {
                // Resets the three flags and two ids that follow the device list and records the error.
                _state.value = current.copy(
                    current.component1(),
                    current.devices,
                    false,
                    false,
                    false,
                    null,
                    null,
                    if (clearConnectingSession) null else current.connectingSessionKey,
                    current.component9(),
                    current.component10(),
                    remoteHomeUserMessage(error)
                )
            } else {
                _state.value = signedOutState(remoteHomeUserMessage(error))
            }
        }
    }

    // Reapplies the current seen state to the signed-in device list; does nothing while signed out.
    internal fun applySeenState() {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(
            devices = current.devices.withSeenState(seenState, currentSeenPrincipalKey(), viewingSessionKey)
        )
    }

    // Seeds the seen store for this principal and device in the background.
    private fun seedSeenIfNeeded(session: RemoteAuthSession, device: RemoteDeviceUi) {
        val key = session.seenPrincipalKey()
        viewModelScope.launch {
            seenStore.seedIfNeeded(key, device.id, listOf(device).seenEntries())
        }
    }

    /**
     * Searches the signed-in device list for a session by endpoint and id. Returns null while not
     * signed in.
     */
    private fun findSession(endpointId: String, sessionId: String): RemoteSessionUi? =
        (_state.value as? RemoteHomeState.SignedIn)?.devices
            ?.asSequence()
            ?.flatMap { device -> device.projects.asSequence() }
            ?.filter { project -> project.endpointId == endpointId }
            ?.flatMap { project -> project.sessions.asSequence() }
            ?.firstOrNull { session -> session.id == sessionId }

    /**
     * Signs out through the lifecycle coordinator first, then clears local state.
     */
    private fun clearAuthSession(error: String?) {
        authLifecycle.signOut()
        clearLocalAuthSession(error)
    }

    /**
     * Stops the connection service, disconnects and drops pending sign-in data. The region resets
     * before signedOutState reads it.
     */
    private fun clearLocalAuthSession(error: String? = null) {
        selectedOAuthRegion = RemoteConfig.defaultOAuthRegion
        RemoteConnectionService.stop(getApplication())
        connection.disconnect()
        authSession = null
        pendingAuth = null
        pendingOAuthClient = null
        liveComputerIds = emptySet()
        _state.value = signedOutState(error)
    }

    /**
     * The region changes only when the session's issuer and client id map to a known region.
     */
    internal fun rememberOAuthRegion(session: RemoteAuthSession) {
        RemoteConfig.oauthRegion(session.issuer, session.clientId)?.let { region ->
            selectedOAuthRegion = region
        }
    }

    /**
     * configMissing is computed from the current selectedOAuthRegion, so set the region before
     * calling this.
     */
    internal fun signedOutState(error: String? = null): RemoteHomeState.SignedOut {
        return RemoteHomeState.SignedOut(
            signingIn = false,
            configMissing = configMissing(),
            error = error,
            selectedOAuthRegion = selectedOAuthRegion,
        )
    }

    /**
     * Errors are shown only while signed in. In any other state the message is dropped.
     */
    private fun setSignedInError(message: String) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(error = message)
    }

    /**
     * Writes state only when the rows changed the device list, and reapplies seen state to the
     * projected list.
     */
    private fun applyLocalSessionProjection(rows: List<SessionEntity>) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        val projected = current.devices.withLocalSessionProjection(rows)
        if (projected != current.devices) {
            _state.value = current.copy(
                devices = projected.withSeenState(
                    seenState,
                    currentSeenPrincipalKey(),
                    viewingSessionKey,
                )
            )
        }
    }

    // The first projection is applied at once; later ones are coalesced and applied after a short delay.
    internal fun enqueueLocalSessionProjection(rows: List<SessionEntity>) {
        // The newest rows are stored first. For example, rows arriving 0, 100 and 200 ms after the
        // first apply start one job at 0 ms, which applies the 200 ms rows at 250 ms.
        localSessionProjectionRows = rows
        if (!appliedInitialLocalSessionProjection) {
            appliedInitialLocalSessionProjection = true
            applyLocalSessionProjection(rows)
            return
        }
        pendingLocalSessionProjectionRows = rows
        // A scheduled job will read the latest pending rows, so no second job is started.
        if (localSessionProjectionApplyJob != null) return
        localSessionProjectionApplyJob = viewModelScope.launch {
            delay(250L)
            flushPendingLocalSessionProjection()
        }
    }

    private fun flushPendingLocalSessionProjection() {
        // The job reference is cleared first, so rows arriving after this point schedule a new
        // delayed apply.
        localSessionProjectionApplyJob = null
        val rows = pendingLocalSessionProjectionRows ?: return
        pendingLocalSessionProjectionRows = null
        applyLocalSessionProjection(rows)
    }

    /**
     * Returns false without a principal or when the marker is already known. Otherwise it updates
     * memory at once and persists the marker in the background.
     */
    private fun rememberSeenMarker(sessionId: String, updatedAt: String): Boolean {
        val principalKey = currentSeenPrincipalKey() ?: return false
        val next = seenState.withSeenMarker(principalKey, sessionId, updatedAt)
        if (next == seenState) return false
        seenState = next
        viewModelScope.launch {
            seenStore.markSeen(principalKey, sessionId, updatedAt)
        }
        return true
    }

    private fun setCreatingProject(projectId: String?) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(creatingSessionProjectId = projectId)
    }

    /**
     * Recomputes hasLiveConnection for every project from liveComputerIds.
     */
    internal fun applyLiveComputerConnections() {
        updateLiveComputerConnections(liveComputerIds)
    }

    /**
     * Skipped while a session is connecting or being created. When any selected project's computer
     * is not live, one non-forced presence refresh is started.
     */
    private fun ensureDeviceLinksForSignedIn(preferredDeviceId: String? = null) {
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        if (signedIn.connectingSessionKey != null || signedIn.creatingSessionProjectId != null) return
        val liveIds = liveComputerIds + connection.connectedComputerIds.value
        val missingIds = selectRemoteHomeDeviceLinkProjects(signedIn.devices, preferredDeviceId)
            .map { it.computerId }
            .distinct()
            .filterNot { it in liveIds }
        if (missingIds.isEmpty()) return
        viewModelScope.launch {
            lifecycleCoordinator.refreshPresence(false)
        }
    }

    /**
     * A route is reused only when isReusableLiveComputer accepts the computer under either id set
     * and selectRouteEndpoint does not throw. A throw marks all of that computer's projects as not
     * live and returns false.
     */
    internal fun selectReusableProjectRoute(ui: RemoteProjectUi): Boolean {
        val liveIds = liveComputerIds + connection.connectedComputerIds.value
        if (!isReusableLiveComputer(liveIds, ui.computerId)) return false
        return try {
            connection.selectRouteEndpoint(
                ui.computerId,
                ui.endpointId,
                ui.id,
            )
            true
        } catch (exception: Throwable) {
            updateComputerLiveConnection(ui.computerId, connected = false)
            false
        }
    }

    /**
     * Returns the first project on the endpoint across all devices, or null when signed out or
     * nothing matches.
     */
    private fun findProjectByEndpoint(endpointId: String?): RemoteProjectUi? {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return null
        return current.devices.asSequence()
            .flatMap { it.projects.asSequence() }
            .firstOrNull { it.endpointId == endpointId }
    }

    private fun findProjectByScope(
        computerId: String?,
        projectId: String?,
        endpointId: String?,
    ): RemoteProjectUi? {
        // The endpoint must always match. For example, computerId "" and projectId p1 match the
        // first project on the endpoint with id p1 on any computer.
        val current = _state.value as? RemoteHomeState.SignedIn ?: return null
        // Blank scope values match any computer or project.
        val scopedComputerId = computerId?.takeIf { it.isNotBlank() }
        val scopedProjectId = projectId?.takeIf { it.isNotBlank() }
        return current.devices.asSequence()
            .flatMap { it.projects.asSequence() }
            .firstOrNull { project ->
                project.endpointId == endpointId &&
                    (scopedComputerId == null || project.computerId == scopedComputerId) &&
                    (scopedProjectId == null || project.id == scopedProjectId)
            }
    }

    private fun resolveProjectForSession(
        computerId: String?,
        projectId: String?,
        endpointId: String,
        sessionId: String,
    ): RemoteProjectUi? {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return null
        return current.devices.resolveProjectForSession(
            computerId,
            projectId,
            endpointId,
            sessionId,
        )
    }

    /**
     * Comes from the cached session, so it is null after sign-out, and no seen markers are
     * recorded then.
     */
    private fun currentSeenPrincipalKey(): String? {
        return authSession?.seenPrincipalKey()
    }

    /**
     * Sets the flag on every project of one computer and leaves other computers' projects
     * unchanged.
     */
    private fun updateComputerLiveConnection(computerId: String, connected: Boolean) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(
            devices = current.devices.map { device ->
                device.copy(
                    projects = device.projects.map { project ->
                        if (project.computerId == computerId) project.copy(hasLiveConnection = connected) else project
                    }
                )
            }
        )
    }

    /**
     * Sets every project's flag, true only when its computer is in the given set.
     */
    private fun updateLiveComputerConnections(connectedComputerIds: Set<String>) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(
            devices = current.devices.map { device ->
                device.copy(
                    projects = device.projects.map { project ->
                        project.copy(hasLiveConnection = project.computerId in connectedComputerIds)
                    }
                )
            }
        )
    }

    private fun markComputerDisconnected(computerId: String, error: String) {
        // The computer leaves liveComputerIds even when not signed in. The device change and the
        // error apply only while signed in.
        liveComputerIds = liveComputerIds - computerId
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(
            devices = current.devices.withComputerDisconnected(computerId),
            error = error,
        )
    }

    /**
     * Clears the marker only when it still equals the expected key, so a newer connecting session
     * keeps its marker.
     */
    internal fun clearConnectingSessionKey(expectedKey: String?) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        if (current.connectingSessionKey != expectedKey) return
        _state.value = current.copy(connectingSessionKey = null)
    }

    internal fun userMessage(error: Throwable): String = remoteHomeUserMessage(error)

    /**
     * Either the region's OAuth config or the manager config being unset counts as missing.
     */
    private fun configMissing(): Boolean {
        return !RemoteConfig.oauth(selectedOAuthRegion).isConfigured || !RemoteConfig.manager.isConfigured
    }
}
