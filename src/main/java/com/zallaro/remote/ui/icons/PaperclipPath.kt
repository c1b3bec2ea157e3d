/*
 * Describes the paperclip outline as one open path of straight diagonals joined by three U-turns
 * of radius 2, 4 and 6.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * Each arc's chord matches its diameter: (2.829, 2.829) spans about 4 = 2 × 2, so each turn is a
 * half circle.
 */
@Suppress("ObjectPropertyName")
internal val PaperclipPath: (PathBuilder.() -> Unit) = {
    moveTo(16.0f, 6.0f)
    lineTo(7.586f, 14.586f)
    arcToRelative(
        2.0f,
        2.0f,
        0.0f,
        isMoreThanHalf = false,
        isPositiveArc = false,
        dx1 = 2.829f,
        dy1 = 2.829f
    )
    lineToRelative(8.414f, -8.586f)
    arcToRelative(
        4.0f,
        4.0f,
        0.0f,
        isMoreThanHalf = true,
        isPositiveArc = false,
        dx1 = -5.657f,
        dy1 = -5.657f
    )
    lineToRelative(-8.379f, 8.551f)
    arcToRelative(
        6.0f,
        6.0f,
        0.0f,
        isMoreThanHalf = true,
        isPositiveArc = false,
        dx1 = 8.485f,
        dy1 = 8.485f
    )
    lineToRelative(8.379f, -8.551f)
}
