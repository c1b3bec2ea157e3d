/*
 * Draws CopyBackPath first, then CopyFrontPath, each through line with the same builder.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object CopyIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, CopyBackPath)
        line(builder, CopyFrontPath)
    }
}
