package com.zallaro.remote.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.remoteSessionCacheId
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 远程首页 ViewModel。
 */
class RemoteHomeViewModel(application: Application) : AndroidViewModel(application) {
    private val connection = ConnectionManager.shared

    private val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.Loading)
    private val routeConnectionJobs = mutableMapOf<String, Job>()
    private val routeConnectionIntents = RemoteRouteConnectionIntentStore()

    /** 设置新会话页面的推理强度草稿。 */
    fun setNewSessionReasoning(endpointId: String, projectId: String, effort: String) =
        updateNewSessionComposer(endpointId, projectId) { it.copy(reasoningEffort = effort) }

    private fun updateNewSessionComposer(
        endpointId: String,
        projectId: String,
        update: (NewSessionComposerUiState) -> NewSessionComposerUiState,
    ) {
        // Ignored unless signed in.
        val currentState = _state.value as? RemoteHomeState.SignedIn ?: return
        val key = newSessionComposerKey(endpointId, projectId)
        // A key with no draft yet starts from a default composer state.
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
        val scopedUi = findProjectByScope(computerId, projectId, endpointId)
        // Without a matching project, the key falls back to the endpoint-scoped session id.
        val sessionKey = scopedUi
            ?.let { project -> remoteSessionCacheKey(project, sessionId) }
            ?: remoteSessionCacheId(endpointId, sessionId)
        val intent = RemoteRouteConnectionIntent(computerId, projectId, endpointId, sessionId, sessionKey)
        val key = intent.connectionScopeKey
        // The intent is recorded before the reuse check so that a job already running for this key
        // resolves the newest target.
        routeConnectionIntents.update(intent)
        val existingUi = scopedUi ?: findProjectByEndpoint(endpointId)
        if (existingUi != null && selectReusableProjectRoute(existingUi)) {
            // The intent is kept while a job is active, because that job still reads it and clears
            // it in finally.
            if (routeConnectionJobs[key]?.isActive != true) {
                routeConnectionIntents.remove(key)
            }
            clearConnectingSessionKey(sessionKey)
            return
        }
        val currentState = _state.value
        if (currentState is RemoteHomeState.SignedIn) {
            // The connecting marker moves to the newest session even when an existing job will do
            // the work.
            _state.value = currentState.copy(connectingSessionKey = sessionKey)
        }
        val existingJob = routeConnectionJobs[key]
        // At most one active job per connection scope key.
        if (existingJob?.isActive == true) {
            return
        }

        // The job starts lazily so it can be stored in routeConnectionJobs before its body runs;
        // the identity check in finally depends on that.
        lateinit var connectionJob: Job
        connectionJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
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
                // Offline projects and archived sessions end without connecting; finally still
                // clears the connecting marker.
                if (!finalProject.online) return@launch
                val finalSession = finalProject.sessions.firstOrNull { candidate -> candidate.id == intentValue.sessionId }
                if (finalSession?.archived == true) return@launch
                // Falls back to the state seen while resolving the route.
                val signedIn = _state.value as? RemoteHomeState.SignedIn ?: previousState
                val alreadyReady = selectReusableProjectRoute(finalProject)
                var connected = true
                if (!alreadyReady) {
                    connected = connectWithRetry(
                        session = currentSession,
                        state = signedIn ?: RemoteHomeState.SignedIn(currentSession.displayLabel(), emptyList()),
                        ui = finalProject,
                        hint = sessionRoute(finalProject, intentValue.sessionId),
                        selectSessionRoute = false,
                        routeKey = key,
                    )
                }
                if (connected) {
                    // The intent may have been retargeted during connectWithRetry, so the route is
                    // selected for the latest one.
                    intentValue = routeConnectionIntents.latest(key) ?: intentValue
                    val connectedUi = findProjectByScope(intentValue.computerId, intentValue.projectId, intentValue.endpointId)
                        ?: findProjectByEndpoint(intentValue.endpointId)
                    connectedUi?.let(::selectReusableProjectRoute)
                }
            } finally {
                // Only the job still registered under this key cleans up; a newer job that
                // replaced it keeps its own entry, intent and connecting marker.
                if (routeConnectionJobs[key] === connectionJob) {
                    routeConnectionJobs.remove(key)
                    val activeKey = routeConnectionIntents.remove(key)?.sessionKey
                    if (activeKey != null) clearConnectingSessionKey(activeKey)
                }
            }
        }
        // Registered before start() so a body that returns at once still finds itself in the map.
        routeConnectionJobs[key] = connectionJob
        connectionJob.start()
    }

}
