/*
 * Serializable parameters for a provider-settings refresh; construction throws
 * IllegalArgumentException for a blank providerId or mutationId or a negative expected version.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RefreshProviderSettingsParams(
    val providerId: String,
    val expectedProviderVersion: Long,
    val mutationId: String,
) {
    init {
        require(providerId.isNotBlank()) { "providerId is required" }
        // Zero passes this check; only negative versions are rejected.
        require(expectedProviderVersion >= 0) { "expectedProviderVersion must be non-negative" }
        require(mutationId.isNotBlank()) { "mutationId is required" }
    }
}
