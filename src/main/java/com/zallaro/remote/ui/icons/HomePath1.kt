/*
 * Draws the roof as an open peak from (3,10.5) up to (12,3) and down to (21,10.5).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object HomePath1 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(3.0f, 10.5f)
            lineTo(12.0f, 3.0f)
            lineTo(21.0f, 10.5f)
        }
    }
}
