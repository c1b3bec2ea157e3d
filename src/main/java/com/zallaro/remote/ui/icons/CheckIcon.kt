/*
 * Passes the single CheckPath stroke to line with the given builder.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object CheckIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, CheckPath)
    }
}
