/*
 * Adapts a per-model switch callback by passing the bound model's id and the new checked value to
 * the two-argument handler.
 */
package com.zallaro.remote.settings

import com.zallaro.remote.rcp.RemoteProviderSettingsModel

internal class ModelEnabledToggle(
    private val onModelEnabled: (String, Boolean) -> Unit,
    private val model: RemoteProviderSettingsModel,
) : Function1<Boolean, Unit> {
  override operator fun invoke(enabled: Boolean) {
    onModelEnabled(model.id, enabled)
  }
}
