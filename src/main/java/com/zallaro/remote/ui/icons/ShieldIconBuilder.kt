/*
 * Feeds the plain shield to an ImageVector builder through a single shieldOutline call.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** Щит: только контур. */
internal object ShieldIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.shieldOutline()
    }
}
