package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimColors

@Composable
private fun LanguageCheckIcon(c: DimColors) {
    // Check mark in the theme's primary colour, fixed at 18 dp.
    DimIcon(DimIcons.check, tint = c.primary, size = 18.dp)
}
