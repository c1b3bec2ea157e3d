/*
 * Draws an open two-segment tick from (20, 6) down to (9, 17), then up-left to (4, 12).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object CheckPath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(20.0f, 6.0f)
        path.lineTo(9.0f, 17.0f)
        path.lineToRelative(-5.0f, -5.0f)
    }
}
