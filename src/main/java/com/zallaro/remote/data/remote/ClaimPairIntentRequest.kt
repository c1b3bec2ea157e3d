/*
 * Serializable request body carrying the client device's id, display name and platform.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class ClaimPairIntentRequest(
    val clientDeviceId: String,
    val clientDeviceName: String,
    val platform: String
)
