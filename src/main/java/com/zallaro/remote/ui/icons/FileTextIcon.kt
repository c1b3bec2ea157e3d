/*
 * Passes the outline, the fold mark and the text line to line in that order, all on one builder.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object FileTextIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, FileTextOutlinePath)
        line(builder, FileTextFoldPath)
        line(builder, FileTextLinePath)
    }
}
