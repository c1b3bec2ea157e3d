package com.zallaro.remote.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.db.SessionEntity
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.service.RemoteConnectionService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RemoteHomeViewModel(application: Application) : AndroidViewModel(application) {
    internal val _state = MutableStateFlow<RemoteHomeState>(
        RemoteHomeState.SignedOut(
            authInProgress = false,
            configMissing =
            !RemoteConfig.oauth(RemoteConfig.defaultOAuthRegion).isConfigured ||
                !RemoteConfig.manager.isConfigured,
            region = RemoteConfig.defaultOAuthRegion,
        )
    )
    private var localSessionProjectionRows: List<SessionEntity>? = null
    private var localSessionProjectionApplyJob: Job? = null
    private var pendingLocalSessionProjectionRows: List<SessionEntity>? = null
    private var appliedInitialLocalSessionProjection = false
    private var viewingSessionKey: String? = null

    private fun clearAuthSession(error: String?) {
        // Remote sign-out runs first. clearLocalAuthSession alone only drops local state and the
        // connection.
        authLifecycle.signOut()
        clearLocalAuthSession(error)
    }

    private fun clearLocalAuthSession(error: String? = null) {
        // The region is reset before the signed-out state is built below, since signedOutState
        // reads selectedOAuthRegion.
        selectedOAuthRegion = RemoteConfig.defaultOAuthRegion
        RemoteConnectionService.stop(getApplication())
        connection.disconnect()
        authSession = null
        pendingAuth = null
        pendingOAuthClient = null
        liveComputerIds = emptySet()
        _state.value = signedOutState(error)
    }

    internal fun rememberOAuthRegion(session: RemoteAuthSession) {
        // An issuer and client pair with no known region leaves the selected region unchanged.
        RemoteConfig.oauthRegion(session.issuer, session.clientId)?.let { region ->
            selectedOAuthRegion = region
        }
    }

    internal fun signedOutState(error: String? = null): RemoteHomeState.SignedOut {
        return RemoteHomeState.SignedOut(
            authInProgress = false,
            configMissing = configMissing(),
            error = error,
            region = selectedOAuthRegion,
        )
    }

    private fun setSignedInError(message: String) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(error = message)
    }

    private fun applyLocalSessionProjection(rows: List<SessionEntity>) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        val projected = withLocalSessionProjection(current.devices, rows)
        // State is written only when the projection changed the devices, so the seen flags are not
        // recomputed for rows that made no difference.
        if (projected != current.devices) {
            _state.value = current.copy(
                devices = withSeenState(
                    projected,
                    seenState,
                    currentSeenPrincipalKey(),
                    viewingSessionKey,
                )
            )
        }
    }

    // The first projection is applied at once; later ones are coalesced and applied after a short delay.
    internal fun enqueueLocalSessionProjection(rows: List<SessionEntity>) {
        localSessionProjectionRows = rows
        // If the state is not SignedIn yet, this first apply does nothing, but the flag is still
        // set, so later rows go through the delayed path.
        if (!appliedInitialLocalSessionProjection) {
            appliedInitialLocalSessionProjection = true
            applyLocalSessionProjection(rows)
            return
        }
        pendingLocalSessionProjectionRows = rows
        // When a delayed flush is already scheduled, only the pending rows are replaced above, so
        // a burst of updates collapses into one apply of the newest rows.
        if (localSessionProjectionApplyJob != null) return
        localSessionProjectionApplyJob = viewModelScope.launch {
            delay(250L)
            flushPendingLocalSessionProjection()
        }
    }

    private fun flushPendingLocalSessionProjection() {
        // The job reference is cleared before applying, so any enqueue from here on schedules a
        // new flush instead of being dropped.
        localSessionProjectionApplyJob = null
        val rows = pendingLocalSessionProjectionRows ?: return
        pendingLocalSessionProjectionRows = null
        applyLocalSessionProjection(rows)
    }

    private fun rememberSeenMarker(sessionId: String, updatedAt: String): Boolean {
        // Without an auth session there is no principal key, so nothing is recorded.
        val principalKey = currentSeenPrincipalKey() ?: return false
        val next = withSeenMarker(seenState, principalKey, sessionId, updatedAt)
        // An unchanged marker is neither stored nor persisted. The in-memory state changes first,
        // and the store write runs later in the background.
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

    internal fun applyLiveComputerConnections() {
        updateLiveComputerConnections(liveComputerIds)
    }

    private fun ensureDeviceLinksForSignedIn(preferredDeviceId: String? = null) {
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        // Presence is not refreshed while a session connect or project creation is in flight.
        if (signedIn.connectingSessionKey != null || signedIn.creatingSessionProjectId != null) return
        val liveIds = liveComputerIds + connection.connectedComputerIds.value
        val missingIds = selectRemoteHomeDeviceLinkProjects(signedIn.devices, preferredDeviceId)
            .map { it.computerId }
            .distinct()
            .filterNot { it in liveIds }
        // Presence is refreshed only when at least one linked computer is live in neither source.
        if (missingIds.isEmpty()) return
        viewModelScope.launch {
            lifecycleCoordinator.refreshPresence(false)
        }
    }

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
        val current = _state.value as? RemoteHomeState.SignedIn ?: return null
        // Blank scope values match any computer or project.
        val scopedComputerId = computerId?.takeIf { it.isNotBlank() }
        val scopedProjectId = projectId?.takeIf { it.isNotBlank() }
        // endpointId is compared exactly, so a null endpointId matches only projects whose
        // endpointId is also null.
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
        endpointId: String?,
        sessionId: String?,
    ): RemoteProjectUi? {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return null
        return com.zallaro.remote.remote.resolveProjectForSession(
            current.devices,
            computerId,
            projectId,
            endpointId,
            sessionId,
        )
    }

    private fun currentSeenPrincipalKey(): String? {
        return authSession?.let(::seenPrincipalKey)
    }

    private fun updateComputerLiveConnection(computerId: String, connected: Boolean) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(
            devices = current.devices.map { device ->
                device.copy(
                    projects = device.projects.map { project ->
                        if (project.computerId == computerId) project.copy(connected = connected) else project
                    }
                )
            }
        )
    }

    /**
     * Every project is rewritten, so a computer missing from the set ends up disconnected.
     * updateComputerLiveConnection touches only one computer.
     */
    private fun updateLiveComputerConnections(connectedComputerIds: Set<String>) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(
            devices = current.devices.map { device ->
                device.copy(
                    projects = device.projects.map { project ->
                        project.copy(connected = project.computerId in connectedComputerIds)
                    }
                )
            }
        )
    }

    private fun markComputerDisconnected(computerId: String, error: String) {
        // The live set shrinks even when signed out, though the UI state then stays as it is.
        liveComputerIds = liveComputerIds - computerId
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(
            devices = withComputerDisconnected(current.devices, computerId),
            error = error,
        )
    }

    internal fun clearConnectingSessionKey(expectedKey: String?) {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        // Clears only when the key still matches, so a finished or failed attempt cannot wipe the
        // key of a newer connection attempt.
        if (current.connectingSessionKey != expectedKey) return
        _state.value = current.copy(connectingSessionKey = null)
    }

    internal fun Throwable.userMessage(): String = remoteHomeUserMessage(this)

    private fun configMissing(): Boolean {
        return !RemoteConfig.oauth(selectedOAuthRegion).isConfigured || !RemoteConfig.manager.isConfigured
    }
}
