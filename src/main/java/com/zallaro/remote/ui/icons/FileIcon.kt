/*
 * Passes the page outline, then the fold mark, to line with the same builder.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object FileIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, FileOutlinePath)
        line(builder, FileFoldPath)
    }
}
