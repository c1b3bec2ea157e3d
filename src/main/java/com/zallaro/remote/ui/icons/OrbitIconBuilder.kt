/*
 * Passes two open arc strokes to line, then calls circlePath with (12,12,3), (19,5,2) and
 * (5,19,2), in that order.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object OrbitIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, OrbitPath1)
        line(builder, OrbitPath2)
        circlePath(builder, 12.0f, 12.0f, 3.0f)
        circlePath(builder, 19.0f, 5.0f, 2.0f)
        circlePath(builder, 5.0f, 19.0f, 2.0f)
    }
}
