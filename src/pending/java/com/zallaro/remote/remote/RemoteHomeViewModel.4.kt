/*
 * Keeps the remote home screen's state in one MutableStateFlow that moves between Loading,
 * SignedOut and SignedIn. One coroutine mirrors the stored auth session into that state. Another
 * finishes OAuth sign-in when a redirect URI arrives while signed out. Both run in viewModelScope
 * and end by loading devices, except that an auth update keeps an already loaded device list.
 */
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
    /**
     * Shared by both collectors: its session flow drives the state, and the redirect path hands it
     * to the PKCE exchange.
     */
    private val authStore = RemoteAuthStore(application)
    private var localSessionProjectionRows: List<SessionEntity>? = null

    private val _state = MutableStateFlow<RemoteHomeState>(RemoteHomeState.Loading)
    private var viewingSessionKey: String? = null

    private fun observeAuthStore() {
        viewModelScope.launch {
            authStore.session.collect { stored ->
                when {
                    stored == null -> _state.value = RemoteHomeState.SignedOut()
                    // A session with a minute or less left is cleared rather than shown. For
                    // example, remainingSeconds 45 takes this branch and 61 does not.
                    stored.remainingSeconds <= 60 -> {
                        authStore.clear()
                    }
                    else -> {
                        val current = _state.value
                        val preservePairCode = (current as? RemoteHomeState.SignedIn)?.pairCode
                        val preserveDevices = (current as? RemoteHomeState.SignedIn)?.devices
                        // When already signed in, only the session is swapped, so a refresh keeps
                        // devices and in-flight connections while clearing the error.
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
                        // A non-empty list only gets its seen state reapplied; an empty list
                        // triggers a load with the new session.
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
                // Redirects that arrive while loading or signed in are dropped.
                if (state !is RemoteHomeState.SignedOut) return@collect
                _state.value = state.copy(loading = true, errorMessage = null)
                try {
                    val session = completeSignInFromRedirectWithPkce(uri, authStore, _state, state.loginPreview)
                    loadDevices(session)
                } catch (error: Exception) {
                    // The exchange receives _state and may change it, so the state is read again,
                    // with the earlier snapshot as fallback.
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
