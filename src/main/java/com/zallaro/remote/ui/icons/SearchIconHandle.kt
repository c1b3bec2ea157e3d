/*
 * Draws the handle from (16, 16) to (21, 21), so it starts just outside the circle's 45° point
 * near (15.8, 15.8).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object SearchIconHandle : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(16.0f, 16.0f)
        path.lineTo(21.0f, 21.0f)
    }
}
