/*
 * Pairs an RcpEvent with nullable endpoint, computer and project ids and a link generation.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpEvent

data class RoutedRcpEvent(
    val event: RcpEvent,
    val endpointId: String?,
    val computerId: String?,
    val projectId: String?,
    val linkGeneration: Long? = null
)
