/*
 * Fixes one provider and view model, so a single-argument switch callback calls setProviderEnabled
 * for that provider.
 */
package com.zallaro.remote.settings

import com.zallaro.remote.rcp.RemoteProviderSettingsItem

internal class ProviderEnabledToggle(
    private val viewModel: ProviderSettingsViewModel,
    private val provider: RemoteProviderSettingsItem,
) : Function1<Boolean, Unit> {
  override operator fun invoke(enabled: Boolean) = viewModel.setProviderEnabled(provider, enabled)
}
