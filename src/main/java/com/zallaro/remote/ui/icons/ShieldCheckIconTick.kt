/*
 * Draws the tick as two strokes: from (9, 12) down to (11, 14), then up to (15, 10).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object ShieldCheckIconTick : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(9.0f, 12.0f)
        path.lineToRelative(2.0f, 2.0f)
        path.lineToRelative(4.0f, -4.0f)
    }
}
