/*
 * Kotlinx-serializable parameters that pair a text fragment with a session identifier but no
 * message identifier.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class ThinkingDeltaParams(val sessionId: String, val delta: String)
