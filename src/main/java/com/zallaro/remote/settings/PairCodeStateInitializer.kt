/*
 * Function object creating the pair-code text state, initially an empty string.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PairCodeStateInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
