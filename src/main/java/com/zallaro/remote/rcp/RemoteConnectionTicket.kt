/*
 * Serializable ticket data: account, computer and client device ids, both public keys, relay URL,
 * expiry string and an optional route hint.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RemoteConnectionTicket(
    val id: String,
    val accountId: String,
    val computerId: String,
    val clientDeviceId: String,
    val clientPublicKey: String,
    val hostPublicKey: String,
    val relayUrl: String,
    val expiresAt: String,
    val initialRoute: RemoteRouteHint? = null,
)
