/*
 * Draws a vertical stroke from the screen's bottom edge at (12,17) down to y 21.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object MonitorOffPath2 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(12.0f, 17.0f)
        path.verticalLineTo(21.0f)
    }
}
