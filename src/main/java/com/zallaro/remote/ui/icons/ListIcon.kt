/*
 * Builds the list icon from three bullet dots at x 3, followed by three bars from x 8 to x 21.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object ListIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.apply {
            line(ListPath1)
            line(ListPath2)
            line(ListPath3)
            line(ListPath4)
            line(ListPath5)
            line(ListPath6)
        }
    }
}
