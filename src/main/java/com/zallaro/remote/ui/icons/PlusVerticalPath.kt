/*
 * Vertical bar from (12, 5) down to (12, 19), crossing the horizontal bar at (12, 12).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val PlusVerticalPath: (PathBuilder.() -> Unit) = {
    moveTo(12.0f, 5.0f)
    verticalLineToRelative(14.0f)
}
