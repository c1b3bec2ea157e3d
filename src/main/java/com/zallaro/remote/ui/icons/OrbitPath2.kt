/*
 * Strokes an open radius-10 arc from (3.659,17.516) to (13.74,2.152), roughly OrbitPath1 reflected
 * through (12,12).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object OrbitPath2 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(3.659f, 17.516f)
        path.arcTo(10.0f, 10.0f, 0.0f, false, true, 13.74f, 2.152f)
    }
}
