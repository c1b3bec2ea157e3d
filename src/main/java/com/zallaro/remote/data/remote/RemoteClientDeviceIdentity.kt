/*
 * Serializable client device identity whose platform falls back to "android" when not supplied.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RemoteClientDeviceIdentity(
    val clientDeviceId: String,
    val clientDeviceName: String,
    val platform: String = "android"
)
