/*
 * Draws a full circle of radius 1 centred at (18,12).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object MoreHorizontalPath3 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(17.0f, 12.0f)
        // The circle is split into two arcs between (17,12) and (19,12), since a single arc cannot
        // end where it starts.
        path.arcTo(1.0f, 1.0f, 0.0f, true, false, 19.0f, 12.0f)
        path.arcTo(1.0f, 1.0f, 0.0f, true, false, 17.0f, 12.0f)
        path.close()
    }
}
