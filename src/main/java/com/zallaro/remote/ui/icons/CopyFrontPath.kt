/*
 * Draws three sides of a rounded square (left, top and a short right stub) from (5, 15) to (15,
 * 5), left open. Both ends stop short of CopyBackPath's edges at x 7 and y 9.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object CopyFrontPath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(5.0f, 15.0f)
        path.horizontalLineTo(4.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, -2.0f, -2.0f)
        path.verticalLineTo(4.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, 2.0f, -2.0f)
        path.horizontalLineTo(13.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, 2.0f, 2.0f)
        path.verticalLineTo(5.0f)
    }
}
