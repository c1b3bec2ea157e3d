package com.zallaro.remote.data

import com.zallaro.remote.rcp.RemoteRouteHint

/** Route target for a ticket reconnect. */
internal data class RemoteTicketReconnectTarget(
    val computerId: String,
    val routeEndpointId: String?,
    val projectId: String?,
    val initialRoute: RemoteRouteHint?,
    val hostPublicKey: String,
)
