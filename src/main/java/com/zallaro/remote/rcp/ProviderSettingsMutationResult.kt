/*
 * Serializable result holding a single settings snapshot, which is encoded through that snapshot's
 * custom serializer.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
public data class ProviderSettingsMutationResult(
    val snapshot: ProviderSettingsSnapshot,
)
