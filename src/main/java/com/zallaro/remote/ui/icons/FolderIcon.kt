/*
 * Builds the folder icon by handing its single outline path to `line`.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object FolderIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.apply {
            line(FolderPath1)
        }
    }
}
