/*
 * Serializable payload pairing a computer id with the client's device id and public key; the route
 * hint defaults to null, so callers may omit it.
 */
package com.zallaro.remote.data.remote

import com.zallaro.remote.rcp.RemoteRouteHint
import kotlinx.serialization.Serializable

@Serializable
internal data class CreateConnectionRequest(
    val computerId: String,
    val clientDeviceId: String,
    val clientPublicKey: String,
    val initialRoute: RemoteRouteHint? = null,
)
