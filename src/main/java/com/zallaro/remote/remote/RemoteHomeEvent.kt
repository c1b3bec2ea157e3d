/*
 * Events from the remote home screen: open an authentication URL, open one session by its full ID
 * path, or report a claimed pairing.
 */
package com.zallaro.remote.remote

sealed class RemoteHomeEvent {
    data class OpenAuthBrowser(val url: String) : RemoteHomeEvent()
    data class OpenSession(
        val computerId: String,
        val projectId: String,
        val endpointId: String,
        val sessionId: String,
    ) : RemoteHomeEvent()
    data object PairClaimed : RemoteHomeEvent()
}
