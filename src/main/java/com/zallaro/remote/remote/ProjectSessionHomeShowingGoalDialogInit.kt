/*
 * Creates a new observable flag that starts as false, so the goal dialog begins hidden.
 */
package com.zallaro.remote.remote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ProjectSessionHomeShowingGoalDialogInit : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
