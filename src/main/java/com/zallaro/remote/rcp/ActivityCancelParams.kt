/*
 * Serializable holder of three strings; with no defaults, kotlinx decoding fails if any is
 * missing.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class ActivityCancelParams(val sessionId: String, val activityId: String, val kind: String)
