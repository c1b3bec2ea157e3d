/*
 * Adds three radius-1 dots centred on (6,12), (12,12) and (18,12), left to right, by passing each
 * path to line.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object MoreHorizontalIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, MoreHorizontalPath1)
        line(builder, MoreHorizontalPath2)
        line(builder, MoreHorizontalPath3)
    }
}
