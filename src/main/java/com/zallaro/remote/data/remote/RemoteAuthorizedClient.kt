/*
 * Serializable record linking a client device to a device; platform and lastSeenAt default to null
 * when absent from input.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAuthorizedClient(
    val id: String,
    val deviceId: String,
    val clientDeviceId: String,
    val clientDeviceName: String,
    val platform: String? = null,
    val createdAt: String,
    val lastSeenAt: String? = null
)
