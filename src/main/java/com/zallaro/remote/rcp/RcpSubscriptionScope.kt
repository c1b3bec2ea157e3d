/*
 * Groups a required session id with optional endpoint and project ids.
 */
package com.zallaro.remote.rcp

/**
 * Data-class equality compares all three ids.
 */
data class RcpSubscriptionScope(
    val sessionId: String,
    val endpointId: String?,
    val projectId: String?,
)
