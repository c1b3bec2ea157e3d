/*
 * Handles picking a computer: it closes the picker, clears any open provider detail, then asks the
 * view model to select the computer's id.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.MutableState

internal class SelectComputerAction(
    private val viewModel: ProviderSettingsViewModel,
    private val computer: ProviderComputerOption,
    private val showComputerPicker: MutableState<Boolean>,
    private val detailProviderId: MutableState<String?>,
) : Function0<Unit> {
  override operator fun invoke() {
    showComputerPicker.value = false
    detailProviderId.value = null
    viewModel.selectComputer(computer.id)
  }
}
