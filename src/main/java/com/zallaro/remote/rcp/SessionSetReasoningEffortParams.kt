/*
 * Groups session, model and effort strings into one kotlinx-serializable value.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSetReasoningEffortParams(val sessionId: String, val modelId: String, val effort: String)
