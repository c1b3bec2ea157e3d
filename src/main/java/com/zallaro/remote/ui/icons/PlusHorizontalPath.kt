/*
 * Horizontal bar of the plus: from (5, 12), 14 units right to (19, 12).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val PlusHorizontalPath: (PathBuilder.() -> Unit) = {
    moveTo(5.0f, 12.0f)
    horizontalLineToRelative(14.0f)
}
