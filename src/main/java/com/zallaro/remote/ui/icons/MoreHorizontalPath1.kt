/*
 * Draws a full circle of radius 1 centred at (6,12).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object MoreHorizontalPath1 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(5.0f, 12.0f)
        // Two half-circle arcs are needed because an arc whose end equals its start draws nothing.
        path.arcTo(1.0f, 1.0f, 0.0f, true, false, 7.0f, 12.0f)
        path.arcTo(1.0f, 1.0f, 0.0f, true, false, 5.0f, 12.0f)
        path.close()
    }
}
