/*
 * Draws the alert bar straight down from (12, 8) to (12, 12).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object ShieldAlertIconBar : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(12.0f, 8.0f)
        path.verticalLineToRelative(4.0f)
    }
}
