package com.zallaro.remote.data.remote

import com.zallaro.remote.rcp.RemoteRouteHint

data class RemoteDeviceLinkTarget(
    val computerId: String,
    val endpointId: String,
    val projectId: String,
    val routeProjectId: String,
    val hostPublicKey: String
) {
    fun initialRoute(): RemoteRouteHint {
        return RemoteRouteHint(
            "project",
            routeProjectId,
            endpointId
        )
    }
}
