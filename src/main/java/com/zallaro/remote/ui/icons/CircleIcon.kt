/*
 * Passes CirclePath, the closed ring outline, to line with the builder.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object CircleIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, CirclePath)
    }
}
