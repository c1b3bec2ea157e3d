/*
 * Draws a horizontal segment at y 21 from x 8 to 16, crossing the vertical stroke at x 12.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object MonitorPath3 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(8.0f, 21.0f)
        path.horizontalLineTo(16.0f)
    }
}
