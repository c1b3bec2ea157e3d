/*
 * Draws one horizontal text line at y 13, from x 16 leftward to x 8.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object FileTextPath3 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(16.0f, 13.0f)
            lineTo(8.0f, 13.0f)
        }
    }
}
