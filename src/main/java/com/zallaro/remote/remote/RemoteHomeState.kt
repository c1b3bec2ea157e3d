/*
 * Represents remote home state as exactly one of three alternatives: loading, signed out with
 * sign-in flags and a chosen OAuth region, or signed in with an account label and a device list.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.data.remote.RemoteOAuthRegion

sealed class RemoteHomeState {
    data object Loading : RemoteHomeState()

    data class SignedOut(
        val signingIn: Boolean = false,
        val configMissing: Boolean = false,
        val error: String? = null,
        val selectedOAuthRegion: RemoteOAuthRegion = RemoteConfig.defaultOAuthRegion
    ) : RemoteHomeState()

    /**
     * Each nullable id or key field holds at most one target at a time, and null means none;
     * composers are looked up by string key.
     */
    data class SignedIn(
        val accountLabel: String,
        val devices: List<RemoteDeviceUi>,
        val refreshing: Boolean = false,
        val userRefreshing: Boolean = false,
        val pairing: Boolean = false,
        val loadingSessionsDeviceId: String? = null,
        val userLoadingSessionsDeviceId: String? = null,
        val connectingSessionKey: String? = null,
        val creatingSessionProjectId: String? = null,
        val newSessionComposers: Map<String, NewSessionComposerUiState> = emptyMap(),
        val error: String? = null
    ) : RemoteHomeState()
}
