/*
 * Draws the shackle as an open U: up from (7,11), over a radius-5 half circle to (17,7), then down
 * to (17,11).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object LockPath2 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(7.0f, 11.0f)
            verticalLineTo(7.0f)
            arcTo(5.0f, 5.0f, 0.0f, isMoreThanHalf = false, true, 17.0f, 7.0f)
            verticalLineTo(11.0f)
        }
    }
}
