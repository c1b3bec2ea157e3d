/*
 * Top-right square from (14, 4) to (20, 10); close() adds its left side back to the start.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val QrCodePath2: (PathBuilder.() -> Unit) = {
    moveTo(14.0f, 4.0f)
    horizontalLineTo(20.0f)
    verticalLineTo(10.0f)
    horizontalLineTo(14.0f)
    close()
}
