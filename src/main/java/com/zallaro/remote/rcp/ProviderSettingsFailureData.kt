/*
 * Carries one provider settings failure and checks its fields when it is built, so every instance,
 * whether made in code or decoded from JSON, has a known failureKind, non-blank ids when present,
 * and a reason only on model_unavailable. JSON goes through ProviderSettingsFailureDataSerializer.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable(with = ProviderSettingsFailureDataSerializer::class)
public data class ProviderSettingsFailureData(
    val failureKind: String,
    val providerId: String? = null,
    val modelId: String? = null,
    val retryable: Boolean,
    val reason: String? = null,
    val snapshot: ProviderSettingsSnapshot? = null,
) {
    init {
        require(failureKind in PROVIDER_SETTINGS_FAILURE_KINDS) { "Unknown provider settings failure kind: $failureKind" }
        require(providerId == null || providerId.isNotBlank()) { "providerId must not be blank" }
        require(modelId == null || modelId.isNotBlank()) { "modelId must not be blank" }
        // A model_unavailable failure must give provider_disabled or model_disabled as its reason,
        // and a null reason fails because null is not in that set.
        when (failureKind) {
            "model_unavailable" -> require(reason in setOf("provider_disabled", "model_disabled")) {
                "Unknown model unavailable reason: $reason"
            }
            else -> require(reason == null) { "reason is only valid for model_unavailable" }
        }
    }
}
