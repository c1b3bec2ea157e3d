/*
 * Adds three concentric circles centred at (12,12) with radii 10, 6 and 2, outermost first.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object TargetLucide : (ImageVector.Builder) -> Unit {
    override fun invoke(lucide: ImageVector.Builder) {
        lucide.circlePath(12f, 12f, 10f)
        lucide.circlePath(12f, 12f, 6f)
        lucide.circlePath(12f, 12f, 2f)
    }
}
