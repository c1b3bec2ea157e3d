/*
 * Plain serializable shape of the update event, with no validation, used by the custom serializer.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
internal data class ProviderSettingsUpdatedEventParamsWire(
    val revision: Long,
    val providerId: String? = null,
)
