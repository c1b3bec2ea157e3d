/*
 * Serializable pairing of one endpoint with its session projections; when decoded input omits
 * them, scope becomes "workspace" and activeSessionId null.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteManagerEndpointSessions(
    val endpoint: Endpoint,
    val sessions: List<RemoteManagerSessionProjection>,
) {
    @Serializable
    data class Endpoint(
        val id: String,
        val scope: String = "workspace",
        val status: String,
        val activeSessionId: String? = null,
    )
}
