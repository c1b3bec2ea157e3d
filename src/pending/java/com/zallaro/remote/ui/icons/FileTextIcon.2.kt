/*
 * Builds the document icon from the page outline, the folded flap and two text lines, in that
 * order.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object FileTextIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.apply {
            line(FileTextPath1)
            line(FileTextPath2)
            line(FileTextPath3)
            line(FileTextPath4)
        }
    }
}
