/*
 * Traces a closed outline: a rounded box spanning x 2 to 22 and y 7 to 20, with a trapezoid raised
 * on its top edge up to y 4.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object CameraBodyPath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(14.5f, 4.0f)
        path.horizontalLineToRelative(-5.0f)
        path.lineTo(7.0f, 7.0f)
        path.horizontalLineTo(4.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, false, -2.0f, 2.0f)
        path.verticalLineToRelative(9.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, false, 2.0f, 2.0f)
        path.horizontalLineToRelative(16.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, false, 2.0f, -2.0f)
        path.verticalLineTo(9.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, false, -2.0f, -2.0f)
        path.horizontalLineToRelative(-3.0f)
        // Closing joins (17, 7) back to the start at (14.5, 4), which draws the trapezoid's right
        // slope.
        path.close()
    }
}
