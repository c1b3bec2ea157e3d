package com.zallaro.remote.ui.theme

import androidx.compose.ui.text.TextStyle

/** The semantic type roles. */
data class DimType(
    val display: TextStyle,
    val title: TextStyle,
    val headline: TextStyle,
    val body: TextStyle,
    val bodyStrong: TextStyle,
    val label: TextStyle,
    val buttonLabel: TextStyle,
    val caption: TextStyle,
    val mono: TextStyle,
)
