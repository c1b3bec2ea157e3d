/*
 * Feeds the alert shield to an ImageVector builder: shieldOutline first, then the bar, then the
 * dot, each through line.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** Щит с восклицательным знаком. */
internal object ShieldAlertIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.shieldOutline()
        builder.line(ShieldAlertIconBar)
        builder.line(ShieldAlertIconDot)
    }
}
