/*
 * Describes one endpoint as a serializable record; decoded input that omits scope or
 * activeSessionId gets "workspace" or null.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteManagerEndpointListItem(
    val id: String,
    val label: String,
    val scope: String = "workspace",
    val rootLabel: String,
    val status: String,
    val activeSessionId: String? = null,
)
