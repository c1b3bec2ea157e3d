/*
 * Draws the left of two chevrons, from (6, 17) to its tip at (11, 12) and on to (6, 7).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object ChevronsRightFirstPath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(6.0f, 17.0f)
        path.lineToRelative(5.0f, -5.0f)
        path.lineToRelative(-5.0f, -5.0f)
    }
}
