/*
 * Groups the Dim theme's colors, type, spacing and shapes with a toast state into one value. As a
 * data class, two snapshots are equal only when all five fields are equal.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.ui.components.DimToastState
import com.zallaro.remote.ui.theme.DimColors
import com.zallaro.remote.ui.theme.DimShapes
import com.zallaro.remote.ui.theme.DimSpacing
import com.zallaro.remote.ui.theme.DimType

data class MessageListThemeSnapshot(
    val colors: DimColors,
    val type: DimType,
    val spacing: DimSpacing,
    val shapes: DimShapes,
    val toastState: DimToastState,
)
