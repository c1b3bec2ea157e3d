package com.zallaro.remote.remote

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

@Composable
private fun RemoteLoginButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = DimTheme.colors
    // The same source is passed to clickable, so pressed tracks this button's own touches;
    // indication is null because the fill swap and scale are the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val shape = DimTheme.shapes.full
    // Alpha is applied to the fill and the text separately, not to the whole layer.
    val alpha = if (enabled) 1f else 0.45f
    val fill = if (pressed) colors.primaryPressed else colors.primary

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // The 2% shrink is a draw-time layer transform, so layout and neighbours don't
                // shift while the button is held.
                scaleX = if (pressed && enabled) 0.98f else 1f
                scaleY = if (pressed && enabled) 0.98f else 1f
            }
            .clip(shape)
            .background(fill.copy(alpha = alpha))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .height(58.dp)
            .padding(horizontal = 22.dp, vertical = 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        val textColor = colors.primaryForeground.copy(alpha = alpha)
        DimText(
            text = text,
            style = DimTheme.type.headline,
            color = textColor,
        )
        // CenterEnd sits inside the 22.dp horizontal padding, and the text stays centred on the
        // full width.
        DimIcon(
            icon = DimIcons.chevronRight,
            tint = textColor,
            modifier = Modifier.align(Alignment.CenterEnd),
            size = 22.dp,
        )
    }
}

@Composable
private fun RemoteBrandMark(modifier: Modifier = Modifier) {
    val colors = DimTheme.colors
    val shape = DimTheme.shapes.xl
    Canvas(
        modifier = modifier.graphicsLayer {
            shadowElevation = 12.dp.toPx()
            this.shape = shape
            clip = false
            spotShadowColor = colors.primary.copy(alpha = 0.22f)
            ambientShadowColor = colors.primary.copy(alpha = 0.22f)
        }
    ) {
        drawRoundRect(
            brush = Brush.verticalGradient(listOf(Color(0xFF2A2A2C), Color(0xFF09090A))),
            cornerRadius = CornerRadius(size.width * 0.20f),
        )
        // Bars are laid out on a 12-unit grid scaled to the canvas width.
        val s = size.width / 12f
        // Arguments are in grid units; at a 120px width, s = 10, so segment(4.2f, 2.2f, 3.6f,
        // 1.5f) draws 36x15px at (42, 22).
        fun segment(xSq: Float, ySq: Float, wSq: Float, hSq: Float) {
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(Color(0xFF18F25B), colors.primary)),
                topLeft = Offset(xSq * s, ySq * s),
                size = Size(wSq * s, hSq * s),
                cornerRadius = CornerRadius(0.35f * s),
            )
        }
        segment(4.2f, 2.2f, 3.6f, 1.5f)
        segment(4.2f, 8.3f, 3.6f, 1.5f)
        // Each side column ends (2.7 + 1.5 = 4.2) or starts (7.8 = 4.2 + 3.6) where the horizontal
        // bars do.
        segment(2.7f, 4.2f, 1.5f, 1.5f)
        segment(2.7f, 6.15f, 1.5f, 1.5f)
        segment(7.8f, 4.2f, 1.5f, 1.5f)
        segment(7.8f, 6.15f, 1.5f, 1.5f)
    }
}
