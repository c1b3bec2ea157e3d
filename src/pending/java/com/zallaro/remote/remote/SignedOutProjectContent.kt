package com.zallaro.remote.remote

import androidx.compose.runtime.Composable

import com.zallaro.remote.ui.components.DimBackButton

@Composable
internal fun SignedOutProjectContent(
    onBack: () -> Unit,
) {
    // Renders only a back button, passing taps straight to onBack.
    DimBackButton(onBack)
}
