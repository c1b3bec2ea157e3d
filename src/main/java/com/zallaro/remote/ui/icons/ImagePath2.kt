/*
 * Marks a dot at (8.5,8.5) with a segment only 0.01 units long.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object ImagePath2 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(8.5f, 8.5f)
            horizontalLineToRelative(0.01f)
        }
    }
}
