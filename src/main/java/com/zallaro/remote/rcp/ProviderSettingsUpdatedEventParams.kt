/*
 * Parameters of a provider settings update event, which are encoded and decoded only through a
 * custom JSON serializer.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable(with = ProviderSettingsUpdatedEventParamsSerializer::class)
data class ProviderSettingsUpdatedEventParams(
    val revision: Long,
    val providerId: String? = null,
) {
    /**
     * Negative revisions and blank providerId values fail here, including after decoding, while a
     * null providerId is allowed.
     */
    init {
        require(revision >= 0L) { "Provider settings revision must be non-negative" }
        providerId?.let { id -> require(id.isNotBlank()) { "providerId must not be blank" } }
    }
}
