/*
 * Holds a required session id plus nullable endpoint, computer, project and link generation
 * values.
 */
package com.zallaro.remote.data

internal data class StreamingDeltaRoute(
    val sessionId: String,
    val endpointId: String?,
    val computerId: String?,
    val projectId: String?,
    val linkGeneration: Long?
)
