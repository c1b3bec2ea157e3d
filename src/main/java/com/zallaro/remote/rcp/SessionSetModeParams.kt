/*
 * Serializable request for changing a session's mode; an omitted goalObjective decodes as null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSetModeParams(
    val sessionId: String,
    val mode: String,
    val goalObjective: String? = null,
)
