/*
 * Starts a coroutine that marks a session as connecting and refreshes the auth session. Unless a
 * reusable project route is selected, it then connects with retries over the session's hinted
 * route, and emits an open-session event once a route exists.
 */
package com.zallaro.remote.remote

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun RemoteHomeViewModel.connect(
    project: RemoteProjectUi,
    sessionId: String,
    current: RemoteHomeState.SignedIn,
    session: RemoteSessionUi,
) {
    viewModelScope.launch {
        val sessionKey = project.remoteSessionCacheKey(sessionId)
        _state.value = current.copy(connectingSessionKey = sessionKey)
        try {
            // A null auth session ends the attempt without emitting any event.
            val authSession = ensureFreshSession() ?: return@launch
            if (!selectReusableProjectRoute(project)) {
                val hintedRoute = sessionRoute(project, session.id)
                val connected = connectWithRetry(
                    authSession,
                    current,
                    project,
                    hintedRoute,
                )
                // Only open the session once a route to it has been established.
                if (!connected) {
                    return@launch
                }
            }
            _events.tryEmit(project.openSessionEvent(session.id))
        } finally {
            // Runs on every exit path, including early returns and exceptions.
            clearConnectingSessionKey(sessionKey)
        }
    }
}
