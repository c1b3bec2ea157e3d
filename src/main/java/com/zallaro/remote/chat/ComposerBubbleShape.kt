/*
 * Draws a rounded speech-bubble outline whose pointer hangs from the bottom edge toward the
 * anchor's center. It recomputes the bubble's left edge with composerBubbleLeftPx, the helper the
 * popup provider also uses, so the tip's X is the anchor center minus that left edge. Pointer size
 * and corner radius are capped against the measured size before the path is traced.
 */
package com.zallaro.remote.chat

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

internal class ComposerBubbleShape(
    val cornerRadius: Dp,
    val pointerWidth: Dp,
    val pointerHeight: Dp,
    val anchorCenterXPx: Int,
    val windowWidthPx: Int,
    val horizontalMarginPx: Int,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // Capping the pointer at a third of the height leaves at least two thirds for the body.
        val pointer = density.run { pointerHeight.toPx() }.coerceAtMost(size.height / 3f)
        val bodyBottom = (size.height - pointer).coerceAtLeast(0f)
        // Limiting the radius to half the width and half the body height keeps opposite corner
        // curves from overlapping.
        val radius = minOf(
            density.run { cornerRadius.toPx() },
            minOf(size.width / 2f, bodyBottom / 2f),
        )
        val halfPointer = density.run { pointerWidth.toPx() } / 2f
        // At very narrow widths the ideal pointer span can exceed the bubble's
        // available body. Cap it to the remaining body half-width so the valley
        // clamp bounds stay ordered; coerceIn(min, max) throws once min > max.
        val maxPointer = (size.width / 2f - radius).coerceAtLeast(0f)
        val effectivePointer = minOf(halfPointer, maxPointer)
        val valleyMin = radius + effectivePointer
        val valleyMax = (size.width - valleyMin).coerceAtLeast(valleyMin)
        val anchorLeft = composerBubbleLeftPx(
            anchorCenterXPx = anchorCenterXPx,
            windowWidthPx = windowWidthPx,
            bubbleWidthPx = size.width.roundToInt(),
            horizontalMarginPx = horizontalMarginPx,
        )
        // With anchor center 300 and bubble left 200, valleyX is 100, then clamped so the pointer
        // base never cuts into a rounded corner.
        val valleyX = (anchorCenterXPx - anchorLeft).toFloat().coerceIn(valleyMin, valleyMax)
        val path = Path().apply {
            moveTo(radius, 0f)
            lineTo(size.width - radius, 0f)
            quadraticBezierTo(size.width, 0f, size.width, radius)
            lineTo(size.width, bodyBottom - radius)
            quadraticBezierTo(size.width, bodyBottom, size.width - radius, bodyBottom)
            // The path runs clockwise from the top-left, and the bottom edge breaks here for the
            // pointer's two sides and its tip at the full height.
            lineTo(valleyX + effectivePointer, bodyBottom)
            lineTo(valleyX, size.height)
            lineTo(valleyX - effectivePointer, bodyBottom)
            lineTo(radius, bodyBottom)
            quadraticBezierTo(0f, bodyBottom, 0f, bodyBottom - radius)
            lineTo(0f, radius)
            quadraticBezierTo(0f, 0f, radius, 0f)
            close()
        }
        return Outline.Generic(path)
    }
}
