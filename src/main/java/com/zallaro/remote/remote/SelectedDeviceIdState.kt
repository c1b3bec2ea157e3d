/*
 * Creates a fresh Compose state for the selected device id, starting empty as null.
 */
package com.zallaro.remote.remote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedDeviceIdState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
