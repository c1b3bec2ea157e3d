/*
 * Bundles a Bitmap with float ascent and depth values, compared by value.
 */
package com.zallaro.remote.ui.components

import android.graphics.Bitmap

internal data class RenderedMath(
    val bitmap: Bitmap,
    val ascentPx: Float,
    val depthPx: Float,
)
