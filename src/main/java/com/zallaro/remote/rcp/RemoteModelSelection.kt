/*
 * Serializable provider-and-model choice; reasoningEffort and serviceTier may be omitted, decoding
 * to null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RemoteModelSelection(
    val providerId: String,
    val modelId: String,
    val reasoningEffort: String? = null,
    val serviceTier: String? = null,
)
