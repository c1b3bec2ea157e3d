/*
 * Carries a serializable request to enable or disable one model of a provider, rejecting blank ids
 * or a negative expected version when constructed.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SetProviderModelEnabledParams(
    val providerId: String,
    val modelId: String,
    val enabled: Boolean,
    val expectedProviderVersion: Long,
    val mutationId: String,
) {
    /**
     * Each failed require throws IllegalArgumentException, so zero passes as a version but blank
     * strings never do.
     */
    init {
        require(providerId.isNotBlank()) { "providerId is required" }
        require(modelId.isNotBlank()) { "modelId is required" }
        require(expectedProviderVersion >= 0L) { "expectedProviderVersion must be non-negative" }
        require(mutationId.isNotBlank()) { "mutationId is required" }
    }
}
