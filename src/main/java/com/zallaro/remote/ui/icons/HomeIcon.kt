/*
 * Builds the house icon from the roof stroke first, then the walls and door.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object HomeIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.apply {
            line(HomePath1)
            line(HomePath2)
        }
    }
}
