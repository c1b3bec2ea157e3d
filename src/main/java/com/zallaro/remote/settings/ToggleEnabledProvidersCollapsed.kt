/*
 * Flips the enabled-providers collapsed flag on each call, so repeated taps alternate between
 * collapsed and expanded.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.MutableState

internal class ToggleEnabledProvidersCollapsed(
    private val enabledProvidersCollapsed: MutableState<Boolean>,
) : Function0<Unit> {
  override operator fun invoke() {
    enabledProvidersCollapsed.value = !enabledProvidersCollapsed.value
  }
}
