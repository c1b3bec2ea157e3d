/*
 * Holds a Compose color for links and a SpanStyle for inline code.
 */
package com.zallaro.remote.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle

internal data class InlinePalette(
    val link: Color,
    val code: SpanStyle
)
