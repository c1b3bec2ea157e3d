/*
 * Bottom-left square from (4, 14) to (10, 20), matching QrCodePath1 shifted 10 units lower.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val QrCodePath3: (PathBuilder.() -> Unit) = {
    moveTo(4.0f, 14.0f)
    horizontalLineTo(10.0f)
    verticalLineTo(20.0f)
    horizontalLineTo(4.0f)
    close()
}
