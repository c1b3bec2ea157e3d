/*
 * Adds the single MessageSquarePath1 outline to an ImageVector builder by handing it to line.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object MessageSquareIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, MessageSquarePath1)
    }
}
