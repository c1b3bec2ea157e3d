/*
 * Draws an open right-pointing chevron from (9, 18) to its tip at (15, 12), then to (9, 6).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object ChevronRightPath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(9.0f, 18.0f)
        path.lineToRelative(6.0f, -6.0f)
        path.lineToRelative(-6.0f, -6.0f)
    }
}
