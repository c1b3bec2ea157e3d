/*
 * Creates a fresh Compose Boolean state that starts as false on each call.
 */
package com.zallaro.remote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AuthBrowserVisibleStateFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
