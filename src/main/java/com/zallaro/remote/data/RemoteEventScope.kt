/*
 * Pairs an endpoint and a project with an event cursor position.
 */
package com.zallaro.remote.data

internal data class RemoteEventScope(
    val endpointId: String?,
    val projectId: String?,
    val eventCursor: Long,
)
