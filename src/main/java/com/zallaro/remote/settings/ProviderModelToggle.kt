/*
 * Binds the view model and one provider, turning each (modelId, enabled) callback into a
 * setModelEnabled call for that provider.
 */
package com.zallaro.remote.settings

import com.zallaro.remote.rcp.RemoteProviderSettingsItem

internal class ProviderModelToggle(
    private val viewModel: ProviderSettingsViewModel,
    private val provider: RemoteProviderSettingsItem,
) : Function2<String, Boolean, Unit> {
  override operator fun invoke(modelId: String, enabled: Boolean) =
    viewModel.setModelEnabled(provider, modelId, enabled)
}
