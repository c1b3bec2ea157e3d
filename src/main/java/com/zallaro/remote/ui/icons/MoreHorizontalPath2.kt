/*
 * Draws a full circle of radius 1 centred at (12,12).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object MoreHorizontalPath2 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(11.0f, 12.0f)
        // The first arc covers one half from (11,12) to (13,12), and the second arc returns to
        // close the circle.
        path.arcTo(1.0f, 1.0f, 0.0f, true, false, 13.0f, 12.0f)
        path.arcTo(1.0f, 1.0f, 0.0f, true, false, 11.0f, 12.0f)
        path.close()
    }
}
