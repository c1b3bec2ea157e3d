/*
 * Serializable wrapper for a provider-settings access state string.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class ProviderSettingsAccess(
    val state: String
) {
    init {
        // Any other string throws IllegalArgumentException at construction.
        require(state in setOf("unsupported", "host_disabled", "allowed")) {
            "Unknown provider settings access state: $state"
        }
    }
}
