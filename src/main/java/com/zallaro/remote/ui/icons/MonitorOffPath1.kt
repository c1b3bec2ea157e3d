/*
 * Draws a rounded rectangle spanning x 2 to 22 and y 3 to 17, with corner radius 2; the
 * coordinates match MonitorPath1.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object MonitorOffPath1 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(4.0f, 3.0f)
        path.horizontalLineTo(20.0f)
        // Each relative arc of radius 2 turns one corner; this one goes from (20,3) to (22,5).
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, 2.0f, 2.0f)
        path.verticalLineTo(15.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, -2.0f, 2.0f)
        path.horizontalLineTo(4.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, -2.0f, -2.0f)
        path.verticalLineTo(5.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, 2.0f, -2.0f)
        // The last arc already ends at the start point (4,3), so close adds no visible segment.
        path.close()
    }
}
