/*
 * Builds the picture icon from its frame, then the small dot, then the mountain line.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object ImageIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.apply {
            line(ImagePath1)
            line(ImagePath2)
            line(ImagePath3)
        }
    }
}
