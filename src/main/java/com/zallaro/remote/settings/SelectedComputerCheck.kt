/*
 * Shows a check mark beside a computer option only when its id equals the selected computer id in
 * the current UI state, and otherwise draws nothing. Because state.value is read during
 * composition, the mark is redrawn whenever that state changes.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

internal class SelectedComputerCheck(
    private val computer: ProviderComputerOption,
    private val state: State<ProviderSettingsUiState>,
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    if (computer.id == state.value.selectedComputerId) {
      DimIcon(
        icon = DimIcons.check,
        tint = DimTheme.colors.primary,
        size = 18.dp,
      )
    }
  }
}
