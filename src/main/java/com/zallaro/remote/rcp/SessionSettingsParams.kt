/*
 * Serializable payload carrying one session id string, encoded and decoded by
 * kotlinx.serialization.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSettingsParams(val sessionId: String)
