/*
 * Finishes an OAuth sign-in in a coroutine by taking the authorization code from the redirect URI
 * and exchanging it for a session. On success it saves the session, starts the connection service,
 * shows a signed-in state and then loads devices. A failure in either step clears the pending
 * authorization and shows a signed-out state with a message.
 */
package com.zallaro.remote.remote

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.remote.PendingRemoteAuthorization
import com.zallaro.remote.data.remote.RemoteOAuthClient
import com.zallaro.remote.service.RemoteConnectionService
import kotlinx.coroutines.launch

fun RemoteHomeViewModel.handleOAuthRedirect(
    oauthClient: RemoteOAuthClient,
    uri: Uri,
    authorization: PendingRemoteAuthorization,
) {
    viewModelScope.launch {
        val session = runCatching {
            val code = oauthClient.extractAuthorizationCode(
                uri,
                authorization,
            )
            oauthClient.exchangeCode(code, authorization)
        }.getOrElse { error ->
            pendingAuth = null
            pendingOAuthClient = null
            _state.value = signedOutState(userMessage(error))
            return@launch
        }

        pendingAuth = null
        pendingOAuthClient = null
        rememberOAuthRegion(session)
        authStore.save(session)
        authSession = session
        RemoteConnectionService.start(getApplication<Application>())
        _state.value = RemoteHomeState.SignedIn(
            session.displayLabel(),
            emptyList(),
            true,
        )
        // Devices are fetched only after the signed-in state is shown, which starts with an empty
        // list.
        refreshDevices(session)
    }
}
