/*
 * Kotlinx-serializable parameters that pair a text fragment with its session and message
 * identifiers.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class TextDeltaParams(val sessionId: String, val messageId: String, val delta: String)
