/*
 * Two Compose button composables share one press-feedback scheme. A remembered
 * MutableInteractionSource is passed to clickable, and collectIsPressedAsState turns its press
 * events into `pressed`. That flag drives an animated scale through graphicsLayer in place of a
 * ripple, and for the filled styles it also picks a deeper fill tone. DimButton chooses its fill
 * and content color by variant, while DimIconButton chooses by its filled and glass flags.
 * Disabled state fades both the fill and the content through one alpha factor.
 */
package com.zallaro.remote.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.theme.DimTheme

/**
 * Fully-rounded pill button. Flat solid colors — the only "depth" is a press
 * state that dips scale + deepens tone.
 */
@Composable
fun DimButton(
    text: String,
    variant: DimButtonVariant = DimButtonVariant.Primary,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    onClick: () -> Unit = {},
) {
    val colors = DimTheme.colors
    // Remembered so the same instance survives recomposition; clickable below emits into it, which
    // is what makes `pressed` update.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Targets 0.96 only when pressed and enabled, so a disabled button never shrinks even if a
    // press is reported.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.96f else 1f,
        label = "press",
    )

    val shape = DimTheme.shapes.full
    // Disabled buttons draw at 45% opacity, applied both to the fill here and to the content
    // through tint.
    val alpha = if (enabled) 1f else 0.45f

    // The layer comes first in the chain, so the clip, fill and content drawn after it all scale
    // together around the center.
    val scaled = modifier.graphicsLayer { scaleX = pressScale; scaleY = pressScale }
    // clip before background so the fill follows the pill; ghost variants have no fill
    val (styled, content) = when (variant) {
        // Only Primary deepens its fill while pressed; the other variants rely on scale alone for
        // feedback.
        DimButtonVariant.Primary ->
            scaled.clip(shape)
                .background((if (pressed) colors.primaryPressed else colors.primary).copy(alpha = alpha)) to
                colors.primaryForeground
        DimButtonVariant.Destructive ->
            scaled.clip(shape).background(colors.destructive.copy(alpha = alpha)) to colors.primaryForeground
        DimButtonVariant.Secondary ->
            scaled.clip(shape).background(colors.surfaceAlt.copy(alpha = alpha)) to colors.foreground
        DimButtonVariant.Ghost ->
            scaled.clip(shape) to colors.primary
        DimButtonVariant.DestructiveGhost ->
            scaled.clip(shape) to colors.destructive
    }
    // Multiplies rather than replaces alpha, so an already translucent content color keeps its
    // ratio; for example, 0.8 disabled becomes 0.8 × 0.45 = 0.36.
    val tint = content.copy(alpha = content.alpha * alpha)

    // The ripple is turned off with indication = null. Padding follows clickable, so the padded
    // area is part of the click target.
    Box(
        modifier = styled
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = DimTheme.spacing.xl, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and its spacer are added together, so text-only buttons get no leading gap.
            if (leadingIcon != null) {
                DimIcon(leadingIcon, tint = tint, size = 18.dp)
                Spacer(
                    modifier = Modifier.width(DimTheme.spacing.sm),
                )
            }
            DimText(
                text = text,
                style = DimTheme.type.headline,
                color = tint,
            )
        }
    }
}

/** Round icon-only action. */
@Composable
fun DimIconButton(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    /** Subtle surfaceAlt fill when not [filled]. */
    glass: Boolean = false,
    enabled: Boolean = true,
    size: Dp = 40.dp,
    iconSize: Dp = 20.dp,
    contentDescription: String? = null,
    /**
     * Talkback action label, applied to `clickable(onClickLabel = ...)`.
     * Defaults to [contentDescription].
     */
    onClickLabel: String? = contentDescription,
    onClick: () -> Unit = {},
) {
    val colors = DimTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.88f else 1f,
        label = "press",
    )
    // Disabled icon buttons fade to 40%, slightly further than DimButton's 45%.
    val alpha = if (enabled) 1f else 0.4f
    val base = modifier
        .size(size)
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clip(CircleShape) // clip before background so the fill follows the circle
    // When both flags are set, filled wins and glass is ignored; with neither flag there is no
    // fill at all.
    val styled = when {
        filled -> base.background(
            (if (pressed) colors.primaryPressed else colors.primary).copy(alpha = alpha),
        )
        glass -> base.background(colors.surfaceAlt.copy(alpha = alpha))
        else -> base
    }
    // The description is attached only when given; onClickLabel defaults to the same value, so
    // both stay null together unless set separately.
    val clickable = if (contentDescription != null) {
        styled.semantics { this.contentDescription = contentDescription }
    } else {
        styled
    }
    // Glass and plain buttons both use the foreground color, since only the filled style sits on
    // the primary color.
    val baseTint = if (filled) colors.primaryForeground else colors.foreground
    Box(
        contentAlignment = Alignment.Center,
        modifier = clickable.clickable(
            interactionSource = interaction,
            indication = null, // the press scale is the feedback
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = Role.Button,
            onClick = onClick,
        ),
    ) {
        // The icon is faded by the same factor as the fill, keeping any existing tint alpha in
        // proportion.
        DimIcon(
            icon = icon,
            tint = baseTint.copy(alpha = baseTint.alpha * alpha),
            size = iconSize,
        )
    }
}
