/*
 * Draws a segment only 0.01 long at (12, 16), four units below the end of the bar.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object ShieldAlertIconDot : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(12.0f, 16.0f)
        path.horizontalLineToRelative(0.01f)
    }
}
