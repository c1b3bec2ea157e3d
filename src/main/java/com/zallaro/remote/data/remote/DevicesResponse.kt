/*
 * Serializable wrapper whose only field holds a list of device entries.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class DevicesResponse(
    val devices: List<RemoteManagerDeviceListItem>,
)
