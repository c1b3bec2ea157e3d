package com.zallaro.remote.remote

import androidx.compose.runtime.Composable
import com.zallaro.remote.ui.components.DimBackButton

@Composable
private fun RemoteSignedInBackButton(onBack: () -> Unit) {
    // Delegates straight to DimBackButton with no extra handling.
    DimBackButton(onBack)
}
