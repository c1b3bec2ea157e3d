/*
 * Arrowhead corner: from (21, 3) down to (21, 9), then left to (15, 9); the corner meets the arc's
 * closing line at (21, 9).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val RotateCwPath2: (PathBuilder.() -> Unit) = {
    moveTo(21.0f, 3.0f)
    verticalLineToRelative(6.0f)
    horizontalLineToRelative(-6.0f)
}
