package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zallaro.remote.rcp.RemoteProviderSettingsItem
import com.zallaro.remote.ui.components.DimBackButton

/**
 * provider is null when no detail view is open; that choice decides where back goes.
 */
internal class ProviderBackButtonContent(
    private val provider: RemoteProviderSettingsItem?,
    private val onBack: () -> Unit,
    private val detailProviderId: MutableState<String?>,
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // In the detail view, back returns to the provider list instead of leaving the screen.
    val onClick: () -> Unit = if (provider != null) {
      // remember keeps one lambda across recompositions; clearing the id closes the detail view.
      remember { { detailProviderId.value = null } }
    } else {
      onBack
    }
    DimBackButton(onClick = onClick)
  }
}
