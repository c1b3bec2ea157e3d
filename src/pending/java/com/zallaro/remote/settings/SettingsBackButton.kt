package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import com.zallaro.remote.ui.components.DimBackButton

@Composable
fun SettingsBackButton(onBack: () -> Unit) {
    // Passes the back action straight through to the shared back button.
    DimBackButton(onClick = onBack)
}
