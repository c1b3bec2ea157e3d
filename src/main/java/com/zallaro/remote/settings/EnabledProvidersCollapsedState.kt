/*
 * Creates a new observable flag, starting false, for whether the enabled-providers group is
 * collapsed.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EnabledProvidersCollapsedState : Function0<MutableState<Boolean>> {
  override operator fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
