/*
 * Stores the id of the chosen provider item in the shared detail-provider state, so anything
 * reading that state sees the selection.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.MutableState
import com.zallaro.remote.rcp.RemoteProviderSettingsItem

internal class DetailProviderSelector(
    private val detailProviderId: MutableState<String?>,
) : Function1<RemoteProviderSettingsItem, Unit> {
  override operator fun invoke(item: RemoteProviderSettingsItem) {
    detailProviderId.value = item.id
  }
}
