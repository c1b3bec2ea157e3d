/*
 * Draws a shorter text line at y 17, from x 8 to x 14, six units long.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object FileTextPath4 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(8.0f, 17.0f)
            horizontalLineToRelative(6.0f)
        }
    }
}
