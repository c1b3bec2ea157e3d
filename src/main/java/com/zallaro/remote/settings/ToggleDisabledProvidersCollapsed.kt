/*
 * Flips the disabled-providers collapsed flag on each call, so repeated taps alternate between
 * collapsed and expanded.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.MutableState

internal class ToggleDisabledProvidersCollapsed(
    private val disabledProvidersCollapsed: MutableState<Boolean>,
) : Function0<Unit> {
  override operator fun invoke() {
    disabledProvidersCollapsed.value = !disabledProvidersCollapsed.value
  }
}
