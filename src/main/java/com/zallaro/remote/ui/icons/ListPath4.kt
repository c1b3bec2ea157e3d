/*
 * Draws the middle bar at y 12, 13 units long and ending at x 21.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object ListPath4 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(8.0f, 12.0f)
            horizontalLineToRelative(13.0f)
        }
    }
}
