/*
 * Settings snapshot whose constructor runs every check, so both direct construction and JSON
 * decoding through ProviderSettingsSnapshotSerializer are held to them.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/** Provider settings state, validated on construction. */
@Serializable(with = ProviderSettingsSnapshotSerializer::class)
public data class ProviderSettingsSnapshot(
    val revision: Long,
    val access: ProviderSettingsAccess,
    val providers: List<RemoteProviderSettingsItem>,
) {
    init {
        require(revision >= 0L) { "Provider settings revision must be non-negative" }
        // Any access state other than exactly "allowed" needs an empty list, so "denied" with one
        // provider throws IllegalArgumentException.
        require(access.state == "allowed" || providers.isEmpty()) {
            "Provider settings must not expose providers when access is denied"
        }
        // Repeated ids shrink the distinct count: ids [a, a] give 1, not 2, so construction fails.
        require(providers.map { it.id }.distinct().size == providers.size) {
            "Provider ids must be unique"
        }
    }
}
