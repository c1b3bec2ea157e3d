/*
 * Mirrors the public fields without validation, so the generated serializer can read and write
 * them before any checks apply.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
internal data class ProviderSettingsFailureDataWire(
    val failureKind: String,
    val providerId: String? = null,
    val modelId: String? = null,
    val retryable: Boolean,
    val reason: String? = null,
    val snapshot: ProviderSettingsSnapshot? = null,
)
