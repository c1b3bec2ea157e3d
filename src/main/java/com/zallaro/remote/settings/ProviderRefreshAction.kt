/*
 * Calls refresh on the view model for the single provider bound at construction.
 */
package com.zallaro.remote.settings

import com.zallaro.remote.rcp.RemoteProviderSettingsItem

internal class ProviderRefreshAction(
    private val viewModel: ProviderSettingsViewModel,
    private val provider: RemoteProviderSettingsItem,
) : Function0<Unit> {
  override operator fun invoke() = viewModel.refresh(provider)
}
