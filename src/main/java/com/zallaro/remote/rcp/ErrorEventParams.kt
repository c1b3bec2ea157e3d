/*
 * Carries an error event's session id, numeric code and message, serializable through
 * kotlinx.serialization.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class ErrorEventParams(
    val sessionId: String,
    val code: Int,
    val message: String,
)
