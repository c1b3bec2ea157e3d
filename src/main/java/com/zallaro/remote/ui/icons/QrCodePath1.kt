/*
 * Top-left finder square, 6 by 6, from (4, 4) to (10, 10), closed.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val QrCodePath1: (PathBuilder.() -> Unit) = {
    moveTo(4.0f, 4.0f)
    horizontalLineTo(10.0f)
    verticalLineTo(10.0f)
    horizontalLineTo(4.0f)
    close()
}
