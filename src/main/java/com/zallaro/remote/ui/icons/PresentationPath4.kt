/*
 * Base: a line from (8, 22) to (16, 22), centred under the stand.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val PresentationPath4: (PathBuilder.() -> Unit) = {
    moveTo(8.0f, 22.0f)
    horizontalLineToRelative(8.0f)
}
