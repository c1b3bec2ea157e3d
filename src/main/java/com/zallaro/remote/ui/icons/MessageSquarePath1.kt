/*
 * Traces a speech-bubble outline with rounded corners and a tail at the lower left, as one closed
 * sub-path on a PathBuilder.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object MessageSquarePath1 : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(21.0f, 15.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, -2.0f, 2.0f)
        path.horizontalLineTo(7.0f)
        // The diagonal from (7,17) down to (3,21) forms the tail, and the left edge rises from its
        // tip.
        path.lineToRelative(-4.0f, 4.0f)
        path.verticalLineTo(5.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, 2.0f, -2.0f)
        path.horizontalLineToRelative(14.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, true, 2.0f, 2.0f)
        // Closing draws the right edge from (21,5) back down to the start at (21,15).
        path.close()
    }
}
