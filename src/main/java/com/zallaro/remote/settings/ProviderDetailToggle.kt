/*
 * Draws a provider's enable control: a small spinner while a change is pending, otherwise a switch
 * showing the effective enabled state.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zallaro.remote.rcp.RemoteProviderSettingsItem
import com.zallaro.remote.ui.components.DimSpinner

internal class ProviderDetailToggle(
    private val pending: Boolean,
    private val effectivelyEnabled: Boolean,
    private val provider: RemoteProviderSettingsItem,
    private val onProviderEnabled: (Boolean) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    if (pending) {
      DimSpinner(size = 20.dp)
    } else {
      // The switch accepts input only when isProviderToggleAvailable allows this provider, and
      // each change goes straight to onProviderEnabled.
      ProviderSwitch(
        checked = effectivelyEnabled,
        enabled = isProviderToggleAvailable(provider),
        onCheckedChange = onProviderEnabled,
      )
    }
  }
}
