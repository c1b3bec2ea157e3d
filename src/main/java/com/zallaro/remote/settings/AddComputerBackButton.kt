/*
 * Back button for the add-computer screen, delegating to DimBackButton with the callback.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import com.zallaro.remote.ui.components.DimBackButton

@Composable
internal fun AddComputerBackButton(onBack: () -> Unit) {
    DimBackButton(onClick = onBack)
}
