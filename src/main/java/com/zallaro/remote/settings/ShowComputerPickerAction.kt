/*
 * Opens the computer picker by setting its shared visibility flag to true.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.MutableState

internal class ShowComputerPickerAction(
    private val showComputerPicker: MutableState<Boolean>,
) : Function0<Unit> {
  override operator fun invoke() {
    showComputerPicker.value = true
  }
}
