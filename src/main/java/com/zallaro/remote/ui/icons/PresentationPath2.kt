/*
 * Board outline: down from (4, 3), a radius-2 corner to (6, 18), across to (18, 18), a corner to
 * (20, 16), then back up to (20, 3).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * Left open along y = 3, where the top rule runs.
 */
@Suppress("ObjectPropertyName")
internal val PresentationPath2: (PathBuilder.() -> Unit) = {
    moveTo(4.0f, 3.0f)
    verticalLineToRelative(13.0f)
    arcToRelative(
        2.0f,
        2.0f,
        0.0f,
        isMoreThanHalf = false,
        isPositiveArc = false,
        dx1 = 2.0f,
        dy1 = 2.0f
    )
    horizontalLineToRelative(12.0f)
    arcToRelative(
        2.0f,
        2.0f,
        0.0f,
        isMoreThanHalf = false,
        isPositiveArc = false,
        dx1 = 2.0f,
        dy1 = -2.0f
    )
    verticalLineTo(3.0f)
}
