/*
 * Strokes an open radius-10 arc from (20.341,6.484) to (10.266,21.85), and it is never closed.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object OrbitPath1 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(20.341f, 6.484f)
        path.arcTo(10.0f, 10.0f, 0.0f, false, true, 10.266f, 21.85f)
    }
}
