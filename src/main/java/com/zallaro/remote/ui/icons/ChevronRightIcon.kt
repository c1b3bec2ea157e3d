/*
 * Hands the single ChevronRightPath to line along with the builder passed in.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object ChevronRightIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, ChevronRightPath)
    }
}
