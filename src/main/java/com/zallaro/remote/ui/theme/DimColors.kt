package com.zallaro.remote.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** The 19 color roles, in the positional order LightDimColors and DarkDimColors give them. */
@Immutable
data class DimColors(
    val background: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val border: Color,
    val foreground: Color,
    val mutedForeground: Color,
    val contentSecondary: Color,
    val tertiaryForeground: Color,
    val primary: Color,
    val link: Color,
    val primaryForeground: Color,
    val primaryPressed: Color,
    val success: Color,
    val info: Color,
    val warning: Color,
    val destructive: Color,
    val glass: Color,
    val glassHighlight: Color,
    val scrim: Color,
)
