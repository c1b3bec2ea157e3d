package com.zallaro.remote.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.settings.SettingsStore
import com.zallaro.remote.rcp.OutgoingAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RemoteHomeViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val settingsStore = SettingsStore(application)

    private val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.Loading)
    val state: StateFlow<RemoteHomeState> = _state

    fun createSessionInProject(
        endpointId: String,
        projectId: String,
        text: String,
        attachments: List<OutgoingAttachment>,
        clientMessageId: String?,
        onCompleted: (Boolean) -> Unit,
    ) {
        val message = text.trim()
        // A blank message also returns without invoking onCompleted.
        if (message.isBlank()) return
        val current = _state.value as? RemoteHomeState.SignedIn ?: return
        // Only one session creation runs at a time, and a second call made meanwhile returns
        // without invoking onCompleted.
        if (current.creatingSessionProjectId != null) return
        val project = current.devices.asSequence()
            .flatMap { device -> device.projectsOfDevice() }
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
            val session = ensureFreshSession()
            // This path is outside the try, so it must clear the creating marker itself.
            if (session == null) {
                onCompleted(false)
                setCreatingProject(null)
                return@launch
            }
            try {
                // Reuse an existing route to the project when possible, otherwise connect to it.
                if (!selectReusableProjectRoute(project)) {
                    val connected = connectWithRetry(session, current, project, project.projectRoute())
                    if (!connected) {
                        onCompleted(false)
                        return@launch
                    }
                }
                // If the state stopped being SignedIn while connecting, onCompleted is never
                // invoked.
                val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return@launch
                val composer = signedIn.newSessionComposers[newSessionComposerKey(endpointId, projectId)]
                onCompleted(createSessionInProjectOnce(project, message, composer, attachments, clientMessageId))
            } finally {
                setCreatingProject(null)
            }
        }
    }

    fun loadNewSessionComposer(
        endpointId: String,
        projectId: String,
        workspaceRootHash: String?,
    ) {
        // Composer state is kept per endpoint and project pair.
        val key = newSessionComposerKey(endpointId, projectId)
        val signedIn = _state.value as? RemoteHomeState.SignedIn ?: return
        val existing = signedIn.newSessionComposers[key]
        // A load already in flight for this key is not started twice.
        if (existing?.loading == true) return
        _state.value = signedIn.copy(
            newSessionComposers = signedIn.newSessionComposers + (
                key to (existing ?: NewSessionComposerUiState()).copy(loading = true)
                ),
        )
        viewModelScope.launch {
            val defaultSelection = withContext(Dispatchers.IO) {
                settingsStore.newSessionModelSelection(endpointId)
            }
            val modelState = runCatching {
                withContext(Dispatchers.IO) { loadModelList(projectId, endpointId, workspaceRootHash) }
            }
            // State is read again after the IO work, so edits made while loading, such as a model
            // picked by the user, are kept.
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
            // If the model list fails to load, the composer keeps its previous catalog, but
            // loading is still cleared.
            val next = (modelState.getOrNull()?.let { selected.withModelCatalog(it) } ?: selected)
                .copy(loading = false)
            _state.value = current.copy(newSessionComposers = current.newSessionComposers + (key to next))
        }
    }

    fun setNewSessionMode(endpointId: String, projectId: String, mode: String, goalObjective: String? = null) {
        updateNewSessionComposer(endpointId, projectId) { composer ->
            composer.copy(mode = mode, goalObjective = goalObjective)
        }
    }

    fun setNewSessionToolPermission(endpointId: String, projectId: String, toolApprovalMode: String) {
        updateNewSessionComposer(endpointId, projectId) { composer ->
            composer.copy(toolApprovalMode = toolApprovalMode)
        }
    }

    fun setNewSessionModel(endpointId: String, projectId: String, providerId: String, modelId: String) {
        updateNewSessionComposer(endpointId, projectId) { composer ->
            composer.copy(selectedProviderId = providerId, selectedModelId = modelId)
        }
        // The UI state is already updated above, so a failed save is dropped and only affects the
        // default for later composers.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { settingsStore.setNewSessionModelSelection(endpointId, providerId, modelId) }
        }
    }

}
