package com.zallaro.remote.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteManagerDeviceListItem
import com.zallaro.remote.data.remote.RemoteManagerError
import com.zallaro.remote.data.remote.RemoteManagerSessionProjection
import com.zallaro.remote.data.seen.SeenState
import com.zallaro.remote.data.seen.SeenStore
import com.zallaro.remote.rcp.OutgoingAttachment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteHomeViewModel(application: Application) : AndroidViewModel(application) {
    private val connection = ConnectionManager.getInstance(application)
    private val seenStore = SeenStore(SeenPrefs.open(application))
    private val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.Loading)
    private val _events = MutableSharedFlow<RemoteHomeEvent>()
    private var viewingSessionKey: String? = null
    private var seenState: SeenState = seenStore.load(RemoteDebugStorage.seenPrincipalKey(application))

    private val state: StateFlow<RemoteHomeState> = _state.asStateFlow()

    private suspend fun createSessionInProjectOnce(
        ui: RemoteProjectUi,
        message: String,
        composer: NewSessionComposerUiState?,
        attachments: List<OutgoingAttachment>,
        clientMessageId: String
    ): Boolean {
        // runCatching also catches CancellationException, so the failure branch rethrows it; a
        // cancelled coroutine must not be reported as a user error.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                // Blank workspace hashes and blank goals go as null, and tool approval falls back
                // to "normal" when there is no composer.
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
        result.fold(
            onSuccess = { created ->
                composer?.draft?.clearAfterCreation()
                val current = _state.value as? RemoteHomeState.SignedIn
                if (current != null) {
                    // Only the project matching both endpoint and project id gets the new session,
                    // since the same project id can appear under different endpoints.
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
                    // If the user signed out meanwhile, the state is left alone, but the session
                    // is still marked seen and opened.
                    _state.value = current.copy(
                        devices = withSeenState(devices, seenState, currentSeenPrincipalKey(), viewingSessionKey)
                    )
                }
                markSessionSeen(ui.computerId, ui.id, ui.endpointId, created.session.id)
                _events.emit(ui.openSessionEvent(created.session.id))
                return true
            },
            onFailure = { error ->
                if (error is CancellationException) throw error
                connection.reportUserError(error.remoteHomeUserMessage(), ui.computerId, ui.id, ui.endpointId)
                setSignedInError(error.remoteHomeUserMessage())
            }
        )
        // Reached only on failure; the success branch returns true out of the function from inside
        // fold.
        return false
    }

    /**
     * Endpoint "e1" and project "p2" give "e1:p2".
     */
    private fun newSessionComposerKey(endpointId: String, projectId: String): String = "$endpointId:$projectId"

    private fun RemoteManagerDeviceListItem.toUi(): RemoteDeviceUi = RemoteDeviceUi(
        id,
        name,
        platform,
        hostPublicKey,
        status,
        projects.map { project -> project.toProjectUi(id, hostPublicKey) }.sortedByRemoteSidebarOrder()
    )

    /**
     * A null or blank project id becomes "", so the UI field is never null.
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
     * Unauthorized drops the auth session; other errors keep the device list when signed in and
     * fall back to a signed-out state otherwise.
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
                    error.remoteHomeUserMessage()
                )
            } else {
                _state.value = signedOutState(error.remoteHomeUserMessage())
            }
        }
    }

    // Reapplies the current seen state to the signed-in device list; does nothing while signed out.
    internal fun applySeenState() {
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        _state.value = current.copy(
            devices = withSeenState(current.devices, seenState, currentSeenPrincipalKey(), viewingSessionKey)
        )
    }

    // Seeds the seen store for this principal and device in the background.
    private fun seedSeenIfNeeded(session: RemoteAuthSession, device: RemoteDeviceUi) {
        // The key is read before launching, so the seed uses the principal of the session passed
        // in.
        val key = session.seenPrincipalKey()
        viewModelScope.launch {
            seenStore.seedIfNeeded(key, device.id, seenEntries(listOf(device)))
        }
    }

    /**
     * Searches only projects on the given endpoint; returns null when signed out or not found.
     */
    private fun findSession(endpointId: String, sessionId: String): RemoteSessionUi? =
        (_state.value as? RemoteHomeState.SignedIn)?.devices
            ?.asSequence()
            ?.flatMap { device -> device.projects.asSequence() }
            ?.filter { project -> project.endpointId == endpointId }
            ?.flatMap { project -> project.sessions.asSequence() }
            ?.firstOrNull { session -> session.id == sessionId }

}
