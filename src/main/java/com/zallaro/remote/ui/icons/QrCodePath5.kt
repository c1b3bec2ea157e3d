/*
 * Short mark from (20, 14) down to (20, 17), at the quadrant's right edge.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val QrCodePath5: (PathBuilder.() -> Unit) = {
    moveTo(20.0f, 14.0f)
    verticalLineTo(17.0f)
}
