/*
 * Draws the fold line from (21.854, 2.147) to (10.914, 13.086), near the plane outline's inner
 * bend.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object SendIconLine : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(21.854f, 2.147f)
        path.lineToRelative(-10.94f, 10.939f)
    }
}
