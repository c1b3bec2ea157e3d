/*
 * Outlines a closed rounded rectangle spanning x 7 to 22 and y 9 to 22, with 2-unit corner arcs,
 * starting at (9, 9) and heading right along the top.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object CopyBackPath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(9.0f, 9.0f)
        path.horizontalLineTo(18.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, 2.0f, 2.0f)
        path.verticalLineTo(20.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, -2.0f, 2.0f)
        path.horizontalLineTo(9.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, -2.0f, -2.0f)
        path.verticalLineTo(11.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, 2.0f, -2.0f)
        // The last arc already ends at the start point (9, 9), so closing adds no visible segment.
        path.close()
    }
}
