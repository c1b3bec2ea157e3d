/*
 * Two layout shells on theme colors: a screen with a top bar above content that takes the
 * remaining height, and an inset rounded surface panel.
 */
package com.zallaro.remote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.zallaro.remote.ui.theme.DimTheme

/** A screen: the top bar, then the content filling the rest, on the theme background. */
@Composable
fun DimScaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first, then the screen fills its space and paints the theme
    // background.
    Column(modifier.fillMaxSize().background(DimTheme.colors.background)) {
        topBar()
        // weight(1f) gives the content all the height left after the top bar is measured. The Box
        // lets content fill that area or stack overlays.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            content()
        }
    }
}

/** A padded surface panel inside a screen. */
@Composable
fun DimPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The first padding is an outer margin, outside the clip and fill. The second is inner spacing
    // on the surface, so content sits two lg steps in from the edge.
    Box(
        modifier
            .fillMaxWidth()
            .padding(DimTheme.spacing.lg)
            .clip(DimTheme.shapes.lg)
            .background(DimTheme.colors.surface)
            .padding(DimTheme.spacing.lg),
    ) {
        content()
    }
}
