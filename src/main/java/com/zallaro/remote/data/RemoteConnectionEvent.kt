/*
 * Tags an RcpEvent with its source computer, project and endpoint, plus link generation, event
 * cursor and relay sequence.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpEvent

data class RemoteConnectionEvent(
    val computerId: String?,
    val projectId: String?,
    val endpointId: String?,
    val event: RcpEvent,
    val linkGeneration: Long? = null,
    val eventCursor: Long? = null,
    val relaySequence: Long = 0,
)
