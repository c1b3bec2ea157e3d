/*
 * Feeds the check shield to an ImageVector builder: shieldOutline first, then the tick through
 * line.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** Щит с галочкой. */
internal object ShieldCheckIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.shieldOutline()
        builder.line(ShieldCheckIconTick)
    }
}
