/*
 * A segment only 0.01 long at (20, 20), a dot-sized mark in the lower-right corner.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

@Suppress("ObjectPropertyName")
internal val QrCodePath7: (PathBuilder.() -> Unit) = {
    moveTo(20.0f, 20.0f)
    horizontalLineTo(20.01f)
}
