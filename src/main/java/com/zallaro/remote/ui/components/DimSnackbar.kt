/*
 * A dismissible message pill in one of two color variants, with a shadow, a rounded clip and a tap
 * handler on the whole pill.
 */
package com.zallaro.remote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.theme.DimTheme

/**
 * Picks the fill and text colors of the pill.
 */
enum class DimSnackbarVariant {
    Default,
    Destructive,
}

/**
 * A short message on a raised pill; the destructive variant is filled with the destructive color.
 * A tap calls [onDismiss].
 */
@Composable
fun DimSnackbar(
    message: String,
    modifier: Modifier = Modifier,
    variant: DimSnackbarVariant = DimSnackbarVariant.Default,
    onDismiss: () -> Unit = DimSnackbarNoOp,
) {
    val colors = DimTheme.colors
    // The default variant inverts the theme: a foreground-colored fill with background-colored
    // text.
    val (fill, content) = when (variant) {
        DimSnackbarVariant.Default -> colors.foreground to colors.background
        DimSnackbarVariant.Destructive -> colors.destructive to colors.primaryForeground
    }
    // The shadow is drawn before the clip with clip = false, so it falls outside the rounded
    // shape. A tap anywhere on the pill calls onDismiss. Keying on onDismiss restarts detection
    // when a new callback arrives.
    Box(
        modifier = modifier
            .shadow(6.dp, DimTheme.shapes.lg, clip = false, ambientColor = colors.scrim, spotColor = colors.scrim)
            .clip(DimTheme.shapes.lg)
            .background(fill)
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } }
            .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.md),
    ) {
        // The message uses the label style in the variant's content color.
        DimText(message, DimTheme.type.label, content)
    }
}
