package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * Radius 9 around (12, 12): the end point (18.36, 5.64) is 6.36 away on each axis, which is about
 * 9. A line then joins the arc to the arrowhead's corner at (21, 9).
 */
@Suppress("ObjectPropertyName")
internal val RotateCwPath1: (PathBuilder.() -> Unit) = {
    moveTo(21.0f, 12.0f)
    arcTo(
        9.0f,
        9.0f,
        0.0f,
        isMoreThanHalf = true,
        isPositiveArc = true,
        x1 = 18.36f,
        y1 = 5.64f
    )
    lineTo(21.0f, 9.0f)
}
