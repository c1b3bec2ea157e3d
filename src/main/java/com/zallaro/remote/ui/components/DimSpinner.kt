/*
 * Draws a spinning 270-degree arc. An infinite transition drives the rotation angle, and a canvas
 * redraws the arc at that angle.
 */
package com.zallaro.remote.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.theme.DimTheme

/** Indeterminate progress: a three-quarter arc that turns once a second. */
@Composable
fun DimSpinner(
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    color: Color = DimTheme.colors.primary,
) {
    // Goes linearly from 0 to 360 degrees over 1000 ms, then jumps back to 0. The jump is
    // invisible because 360 and 0 look the same.
    val angle by rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "angle",
    )
    Canvas(modifier.size(size)) {
        // The stroke is a tenth of the smaller side, for example 1.8 dp on an 18 dp spinner.
        val stroke = this.size.minDimension / 10f
        // Rotates about the canvas center, the default pivot.
        rotate(angle) {
            // The arc box is inset by half the stroke on each side, so the stroke stays inside the
            // canvas. On 24 dp, the stroke is 2.4 dp and the box is 21.6 dp square, starting 1.2
            // dp in.
            drawArc(
                color = color,
                startAngle = 0f,
                sweepAngle = 270f,
                useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(stroke / 2, stroke / 2),
                size = androidx.compose.ui.geometry.Size(this.size.width - stroke, this.size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}
