/*
 * Places the top bullet dot at (3,6) as a segment 0.01 units long.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object ListPath3 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(3.0f, 6.0f)
            horizontalLineToRelative(0.01f)
        }
    }
}
