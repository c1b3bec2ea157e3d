/*
 * Groups a session, provider and model identifier into one kotlinx-serializable value.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSetModelParams(val sessionId: String, val providerId: String, val modelId: String)
