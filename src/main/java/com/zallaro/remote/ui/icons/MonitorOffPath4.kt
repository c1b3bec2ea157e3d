/*
 * Draws one diagonal from (3,3) to (21,21), crossing the whole monitor outline.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object MonitorOffPath4 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(3.0f, 3.0f)
        path.lineTo(21.0f, 21.0f)
    }
}
