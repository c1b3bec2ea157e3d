/*
 * Holds a session identifier and its current mode identifier as one kotlinx-serializable value.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSetModeResult(val sessionId: String, val currentModeId: String)
