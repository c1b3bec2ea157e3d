package com.zallaro.remote.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.remoteSessionCacheId
import com.zallaro.remote.data.db.SessionEntity
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteOAuthRedirectBus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RemoteHomeViewModel(application: Application) : AndroidViewModel(application) {
    private val authStore = RemoteAuthStore(application)
    private var localSessionProjectionRows: List<SessionEntity>? = null

    private val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.Loading)
    private var viewingSessionKey: String? = null

    fun beginViewingSession(
        computerId: String?,
        projectId: String?,
        endpointId: String,
        sessionId: String,
    ) {
        val project = resolveProjectForSession(computerId, projectId, endpointId, sessionId)
        // Key preference runs from canonical key, to project-based cache key, to the raw
        // endpoint/session cache id, which is always available.
        val stableKey = canonicalSessionKey(computerId, projectId, endpointId, sessionId)
            ?: project?.let { remoteSessionCacheKey(it, sessionId) }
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
            ?: project?.let { remoteSessionCacheKey(it, sessionId) }
            ?: remoteSessionCacheId(endpointId, sessionId)
        // The session is marked seen before the viewing key is cleared, so leaving a session
        // always records its latest marker.
        markSessionSeen(computerId, projectId, endpointId, sessionId)
        // The key may have been built from the raw cache id when `beginViewingSession` found no
        // canonical key or project, so both forms are checked before clearing.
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
        val stableKey = canonicalSessionKey(computerId, projectId, endpointId, sessionId)
            ?: project?.let { remoteSessionCacheKey(it, sessionId) }
            ?: return
        val session = project?.sessions?.firstOrNull { it.id == sessionId }
        val latestMarker = latestSeenMarker(
            sessionKey = stableKey,
            session = session,
            localRows = localSessionProjectionRows,
            localCacheId = localCacheId,
        ) ?: return
        val changed = rememberSeenMarker(stableKey, latestMarker)
        // Seen state is reapplied only when the stored marker actually changed, which avoids
        // needless state emissions.
        if (changed) {
            applySeenState()
        }
    }

    fun loadDeviceSessions(deviceId: String) {
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        val device = signedIn.devices.firstOrNull { it.id == deviceId }
            ?: return setSignedInError("电脑不存在")
        // A device with no projects, or whose projects all have sessions loaded, needs no request.
        if (device.projects.isEmpty()) return
        val needsSessions = device.projects.any { !it.sessionsLoaded }
        if (!needsSessions) return
        viewModelScope.launch {
            val session = ensureFreshSession() ?: return@launch
            loadDeviceSessions(session, device.id)
        }
    }

    fun refreshDeviceSessions(deviceId: String) {
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        val device = signedIn.devices.firstOrNull { it.id == deviceId }
            ?: return setSignedInError("电脑不存在")
        // A refresh is ignored while this same device's sessions are already loading.
        if (signedIn.loadingSessionsDeviceId == device.id) return
        viewModelScope.launch {
            val session = ensureFreshSession() ?: return@launch
            loadDeviceSessions(session, device.id, force = true)
        }
    }

    fun claimPairCode(pairCode: String) {
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        val code = normalizeRemotePairCode(pairCode)
        if (code.isBlank()) {
            _state.value = signedIn.copy(errorMessage = "请输入配对码")
            return
        }
        // This guards against overlapping claims while a pairing is in flight.
        if (signedIn.pairing) return
        viewModelScope.launch {
            // The state is re-read inside the coroutine because it may have left SignedIn since
            // the call.
            val launchSnapshot = _state.value as? RemoteHomeState.SignedIn ?: return@launch
            _state.value = launchSnapshot.copy(pairing = true, errorMessage = null)
            val session = ensureFreshSession()
            if (session == null) {
                // The pairing flag must be reset even when no fresh session could be obtained.
                finishPairing()
                return@launch
            }
            claimPairCodeWithRetry(session, code)
        }
    }

    fun claimScannedPairValue(value: String) {
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        val code = remotePairCodeFromScan(value)
        if (code.isBlank()) {
            _state.value = signedIn.copy(errorMessage = "配对码无效")
            return
        }
        // Delegating here means scanned codes go through the same normalization and in-flight
        // guard.
        claimPairCode(code)
    }

    private fun observeAuthStore() {
        viewModelScope.launch {
            authStore.session.collect { stored ->
                when {
                    stored == null -> _state.value = RemoteHomeState.SignedOut()
                    // A stored session with 60 seconds or less remaining is cleared instead of
                    // being shown as signed in, and the state is not touched in this branch.
                    stored.remainingSeconds <= 60 -> {
                        authStore.clear()
                    }
                    else -> {
                        val current = _state.value
                        val preservePairCode = (current as? RemoteHomeState.SignedIn)?.pairCode
                        val preserveDevices = (current as? RemoteHomeState.SignedIn)?.devices
                        _state.value = when (current) {
                            is RemoteHomeState.SignedIn -> current.copy(
                                session = stored,
                                devices = preserveDevices.orEmpty(),
                                connectingDeviceIds = current.connectingDeviceIds,
                                errorMessage = null,
                            )
                            else -> RemoteHomeState.SignedIn(
                                session = stored,
                                pairCode = preservePairCode,
                            )
                        }
                        val currentSignedIn = _state.value as? RemoteHomeState.SignedIn
                        // If devices are already listed, only the seen state is refreshed, and the
                        // device list is fetched only when it is empty.
                        if (currentSignedIn?.devices?.isNotEmpty() == true) {
                            applySeenState()
                        } else {
                            loadDevices(stored)
                        }
                    }
                }
            }
        }
    }

    private fun observeOAuthRedirects() {
        viewModelScope.launch {
            RemoteOAuthRedirectBus.redirects.collect { uri ->
                val state = _state.value
                // Redirects arriving while signed in or loading are dropped.
                if (state !is RemoteHomeState.SignedOut) return@collect
                _state.value = state.copy(loading = true, errorMessage = null)
                try {
                    val session = completeSignInFromRedirectWithPkce(uri, authStore, _state, state.loginPreview)
                    loadDevices(session)
                } catch (error: Exception) {
                    // Sign-in may have replaced the state already, so the latest SignedOut state
                    // is preferred over the snapshot taken before the attempt.
                    val current = _state.value as? RemoteHomeState.SignedOut
                    _state.value = (current ?: state).copy(
                        loading = false,
                        errorMessage = error.message?.takeIf { it.isNotBlank() }
                            ?: "Worker 会话交换失败。",
                    )
                }
            }
        }
    }

}
