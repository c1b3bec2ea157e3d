/*
 * Binds the view model so that a list row's provider item and new checked value go to
 * setProviderEnabled.
 */
package com.zallaro.remote.settings

import com.zallaro.remote.rcp.RemoteProviderSettingsItem

private class ProviderEnabledByItemToggle(
    private val viewModel: ProviderSettingsViewModel,
) : Function2<RemoteProviderSettingsItem, Boolean, Unit> {
  override operator fun invoke(item: RemoteProviderSettingsItem, enabled: Boolean) =
    viewModel.setProviderEnabled(item, enabled)
}
