package com.zallaro.remote.settings

import com.zallaro.remote.rcp.ProviderSettingsSnapshot

private const val PROVIDER_SETTINGS_TIMEOUT_MS = 8_000L

fun providerSettingsAfterProviderToggle(
    snapshot: ProviderSettingsSnapshot,
    providerId: String,
    enabled: Boolean,
): ProviderSettingsSnapshot = snapshot.copy(
    providers = snapshot.providers.map { provider ->
        if (provider.id == providerId) {
            // Status is "connected" only when enabled and a credential is configured. An enabled
            // provider without a credential still reads "disabled".
            provider.copy(
                enabled = enabled,
                status = if (enabled && provider.credentialConfigured) "connected" else "disabled",
            )
        } else provider
    },
)

fun providerSettingsAfterModelToggle(
    snapshot: ProviderSettingsSnapshot,
    providerId: String,
    modelId: String,
    enabled: Boolean,
): ProviderSettingsSnapshot = snapshot.copy(
    providers = snapshot.providers.map { provider ->
        if (provider.id != providerId) return@map provider
        val models = provider.models.map { model -> if (model.id == modelId) model.copy(enabled = enabled) else model }
        // The count is recomputed from the updated list so it matches the models. For example,
        // turning off one of three enabled models gives 2.
        provider.copy(models = models, enabledModelCount = models.count { it.enabled })
    },
)

/**
 * version_conflict prefers the latest snapshot over fallback. host_disabled clears the snapshot
 * and notice. Any other kind, including null, restores fallback.
 */
fun providerSettingsAfterMutationFailure(
    current: ProviderSettingsUiState,
    failureKind: String?,
    latest: ProviderSettingsSnapshot?,
    fallback: ProviderSettingsSnapshot?,
): ProviderSettingsUiState = when (failureKind) {
    "version_conflict" -> current.copy(
        snapshot = latest ?: fallback,
        phase = ProviderSettingsPhase.Ready,
        notice = "状态已在其他位置更新",
    )
    "host_disabled" -> current.copy(
        snapshot = null,
        phase = ProviderSettingsPhase.HostDisabled,
        notice = null,
    )
    else -> current.copy(
        snapshot = fallback,
        phase = ProviderSettingsPhase.Ready,
        notice = if (failureKind == "refresh_failed") "刷新失败，请重试" else "修改失败，已恢复原状态",
    )
}
