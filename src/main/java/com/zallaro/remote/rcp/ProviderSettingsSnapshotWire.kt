/*
 * Serializable snapshot carrying a revision, an access value and the list of provider settings
 * items.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
internal data class ProviderSettingsSnapshotWire(
    val revision: Long,
    val access: ProviderSettingsAccess,
    val providers: List<RemoteProviderSettingsItem>,
)
