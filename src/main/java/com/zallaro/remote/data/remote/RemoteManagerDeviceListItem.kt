/*
 * Holds one device entry for kotlinx.serialization, with its keys, timestamps, status, endpoints
 * and projects.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

/**
 * Only appVersion has a default, so it alone may be missing from decoded input; timestamps stay
 * unparsed strings.
 */
@Serializable
data class RemoteManagerDeviceListItem(
    val id: String,
    val name: String,
    val platform: String,
    val appVersion: String? = null,
    val publicKey: String,
    val hostPublicKey: String,
    val createdAt: String,
    val lastSeenAt: String,
    val status: String,
    val endpoints: List<RemoteManagerEndpointListItem>,
    val projects: List<RemoteManagerProjectListItem>,
)
