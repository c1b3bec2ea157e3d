package com.zallaro.remote.remote

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteClientDeviceStore
import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.data.remote.RemoteManagerClient
import com.zallaro.remote.data.remote.RemoteManagerError
import com.zallaro.remote.data.seen.SeenState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class RemoteHomeViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var _state: MutableStateFlow<RemoteHomeState>

    private var viewingSessionKey: String? = null

    private lateinit var clientDeviceStore: RemoteClientDeviceStore

    private lateinit var seenState: SeenState

    private suspend fun loadDeviceSessions(
        session: RemoteAuthSession,
        deviceId: String,
        retryOnUnauthorized: Boolean = true,
        userInitiated: Boolean = false,
    ) {
        // This does nothing unless the user is signed in.
        val signed = _state.value as? RemoteHomeState.SignedIn ?: return
        val device = signed.devices.firstOrNull { it.id == deviceId }
        if (device == null) {
            setSignedInError("\u7535\u8111\u4e0d\u5b58\u5728")
            return
        }

        // Only user-initiated loads mark the device as loading. Any earlier error is cleared
        // before the requests start.
        _state.value = signed.copy(
            selectedDeviceId = deviceId,
            loadingDeviceId = if (userInitiated) deviceId else null,
            error = null,
        )
        runCatching {
            withContext(Dispatchers.IO) {
                val clientIdentity = clientDeviceStore.loadOrCreate()
                val client = RemoteManagerClient(RemoteConfig.manager.baseUrl, session.accessToken)
                // One request per distinct endpoint of the device's projects
                val endpointLoads = device.projects
                    .distinctBy { project -> project.endpointId }
                    .map { project ->
                        val response = client.listEndpointSessions(project.endpointId, clientIdentity)
                        // Every endpoint gets the device's host key.
                        RemoteEndpointSessionLoad(
                            endpointId = project.endpointId,
                            endpointStatus = response.endpoint.status,
                            hostPublicKey = device.hostPublicKey,
                            sessions = response.sessions.map { it.toUi() },
                        )
                    }
                // Each endpoint's sessions are folded into the result of the previous endpoint, so
                // every endpoint's update is kept.
                var updatedDevice = device
                endpointLoads.forEach { sessionLoad ->
                    updatedDevice = updatedDevice.withLoadedEndpointSessions(sessionLoad)
                }
                updatedDevice
            }
        }.onSuccess { loadedDevice ->
            val current = _state.value as? RemoteHomeState.SignedIn ?: return
            // State is re-read after the IO work because it may have changed meanwhile. The device
            // is replaced by id, so a device removed in the meantime is not added back.
            val updatedDevices = current.devices.map { item ->
                if (item.id == deviceId) loadedDevice else item
            }
            _state.value = current.copy(
                devices = updatedDevices.withSeenState(seenState, currentSeenPrincipalKey(), viewingSessionKey),
                selectedDeviceId = null,
                loadingDeviceId = null,
                error = null,
            )
            seedSeenIfNeeded(session, loadedDevice)
            applyLiveComputerConnections()
            ensureDeviceLinksForSignedIn(preferredDeviceId = deviceId)
        }.onFailure { error ->
            if (error is RemoteManagerError.Unauthorized && retryOnUnauthorized) {
                // Only one retry is made: the refreshed session is passed with retryOnUnauthorized
                // = false, so a second Unauthorized goes to handleManagerFailure. If the refresh
                // yields null, nothing further is done here.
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

}
