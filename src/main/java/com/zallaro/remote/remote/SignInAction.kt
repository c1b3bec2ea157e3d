/*
 * Starts an OAuth sign-in for the chosen region. It asks the client for an authorization request
 * and records the pending request and the client on the view model. It then marks the state as
 * signing in and emits an event to open the browser at the request URL. If creating the request
 * fails, the pending data is cleared and the state becomes signed out with a user message.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.data.remote.RemoteOAuthClient
import com.zallaro.remote.data.remote.RemoteOAuthRegion

internal class SignInAction(
    private val client: RemoteOAuthClient,
    private val model: RemoteHomeViewModel,
    private val region: RemoteOAuthRegion,
) {
    suspend operator fun invoke() {
        // Only creating the request is inside the catch, so an exception thrown in the success
        // block propagates to the caller and does not reach the failure branch.
        runCatching { client.createAuthorizationRequest() }
            .onSuccess { request ->
                model.pendingAuth = request.pending
                model.pendingOAuthClient = client
                model._state.value = RemoteHomeState.SignedOut(signingIn = true, selectedOAuthRegion = region)
                model._events.emit(RemoteHomeEvent.OpenAuthBrowser(request.url))
            }
            .onFailure { throwable ->
                model.pendingAuth = null
                model.pendingOAuthClient = null
                model._state.value = RemoteHomeState.SignedOut(
                    error = model.userMessage(throwable),
                    selectedOAuthRegion = region,
                )
            }
    }
}
