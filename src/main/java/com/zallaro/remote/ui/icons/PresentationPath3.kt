/*
 * Stand: a line from the board's bottom at (12, 18) down to (12, 22).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val PresentationPath3: (PathBuilder.() -> Unit) = {
    moveTo(12.0f, 18.0f)
    verticalLineToRelative(4.0f)
}
