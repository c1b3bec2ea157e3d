/*
 * Creates a fresh Compose state holding a nullable string, starting as null on each call.
 */
package com.zallaro.remote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AuthBrowserUrlStateFactory : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
