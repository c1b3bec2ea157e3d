/*
 * Top rule of the board: a line from (2, 3) to (22, 3).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val PresentationPath1: (PathBuilder.() -> Unit) = {
    moveTo(2.0f, 3.0f)
    horizontalLineToRelative(20.0f)
}
