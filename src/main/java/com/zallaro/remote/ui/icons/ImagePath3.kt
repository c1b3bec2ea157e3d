/*
 * Draws the mountain line from (21,15) to (16,10), then down to (5,21).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object ImagePath3 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(21.0f, 15.0f)
            lineToRelative(-5.0f, -5.0f)
            lineTo(5.0f, 21.0f)
        }
    }
}
