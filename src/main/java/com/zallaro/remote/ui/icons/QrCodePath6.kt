/*
 * L-shaped mark: from (14, 17) down to (14, 20), then right to (17, 20).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val QrCodePath6: (PathBuilder.() -> Unit) = {
    moveTo(14.0f, 17.0f)
    verticalLineTo(20.0f)
    horizontalLineTo(17.0f)
}
