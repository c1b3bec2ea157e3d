/*
 * Serializable pair of session and ask identifier strings; both are required when decoding.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class AskCancelParams(val sessionId: String, val askId: String)
