/*
 * Short mark from (14, 14) to (17, 14) in the lower-right quadrant.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val QrCodePath4: (PathBuilder.() -> Unit) = {
    moveTo(14.0f, 14.0f)
    horizontalLineTo(17.0f)
}
