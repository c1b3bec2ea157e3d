/*
 * Draws a rounded rectangle spanning x 2 to 22 and y 3 to 17, with each corner turned by a
 * relative radius-2 arc.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object MonitorPath1 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(4.0f, 3.0f)
        path.horizontalLineTo(20.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, 2.0f, 2.0f)
        path.verticalLineTo(15.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, -2.0f, 2.0f)
        path.horizontalLineTo(4.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, -2.0f, -2.0f)
        path.verticalLineTo(5.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, 2.0f, -2.0f)
        // The final arc returns to (4,3), so closing only seals the sub-path and adds no visible
        // edge.
        path.close()
    }
}
