/*
 * Serializable routing hint whose init block checks that kind is project or session and that the
 * matching id is present.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RemoteRouteHint(
    val kind: String,
    val projectId: String? = null,
    val endpointId: String? = null,
    val sessionId: String? = null,
) {
    init {
        require(kind == "project" || kind == "session") { "route kind is invalid" }
        if (kind == "project") require(!projectId.isNullOrBlank()) { "route.projectId is required" }
        if (kind == "session") require(!sessionId.isNullOrBlank()) { "route.sessionId is required" }
        // endpointId is optional for either kind, but when given it must be non-blank: null
        // passes, while a space-only value fails.
        if (endpointId != null) require(endpointId.isNotBlank()) { "route.endpointId is required" }
    }
}
