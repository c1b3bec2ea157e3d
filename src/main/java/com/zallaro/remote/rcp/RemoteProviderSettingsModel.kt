/*
 * Serializable provider model entry; construction, including decoding, throws
 * IllegalArgumentException when id or name is blank.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RemoteProviderSettingsModel(
    val id: String,
    val name: String,
    val displayName: String? = null,
    val enabled: Boolean,
) {
    init {
        require(id.isNotBlank()) { "Provider model id is required" }
        require(name.isNotBlank()) { "Provider model name is required" }
    }
}
