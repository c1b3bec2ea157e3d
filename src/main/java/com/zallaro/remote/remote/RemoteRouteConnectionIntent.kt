/*
 * Holds one remote route connection request, with its scope key computed once from computerId and
 * endpointId.
 */
package com.zallaro.remote.remote

internal data class RemoteRouteConnectionIntent(
    val computerId: String?,
    val projectId: String?,
    val endpointId: String,
    val sessionId: String,
    val sessionKey: String,
) {
    val connectionScopeKey: String = remoteRouteConnectionScopeKey(computerId, endpointId)
}
