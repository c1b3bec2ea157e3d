/*
 * Serializable request to enable or disable a provider, rejecting blank ids and negative versions
 * when constructed.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SetProviderEnabledParams(
    val providerId: String,
    val enabled: Boolean,
    val expectedProviderVersion: Long,
    val mutationId: String
) {
    /**
     * Checks also run when decoding, so bad input throws IllegalArgumentException.
     */
    init {
        require(providerId.isNotBlank()) { "providerId is required" }
        require(expectedProviderVersion >= 0L) { "expectedProviderVersion must be non-negative" }
        require(mutationId.isNotBlank()) { "mutationId is required" }
    }
}
