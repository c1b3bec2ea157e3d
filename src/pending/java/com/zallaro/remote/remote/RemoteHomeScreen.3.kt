/*
 * Renders the remote home screen by collecting the view model's state and showing one of three
 * branches: signed-out content, a centred progress spinner while loading, or the signed-in
 * manager. Sign-in and the settings and disconnect callbacks are passed down to the branch content
 * rather than handled here. The private composables below build login visuals: a tappable sign-in
 * row, a centred brand mark, a faded two-circle backdrop and a small padlock drawn on a Canvas.
 */
package com.zallaro.remote.remote

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimIconSize
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

@Composable
fun RemoteHomeScreen(
    modifier: Modifier = Modifier,
    viewModel: RemoteHomeViewModel = hiltViewModel(),
    onOpenSettings: () -> Unit,
    onDisconnected: () -> Unit,
) {
    // Collection runs only while the lifecycle is at least STARTED, so state changes arriving in
    // the background are not applied until the screen is visible again.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Copying into a local val lets the `when` smart-cast each branch, which a delegated `by`
    // property does not allow.
    val current = state

    Box(modifier = modifier.fillMaxSize()) {
        when (current) {
            is RemoteHomeState.SignedOut ->
                SignedOutContent(
                    state = current,
                    onSignIn = viewModel::signIn,
                    onOpenSettings = onOpenSettings,
                    modifier = Modifier.fillMaxSize(),
                )

            // Loading is matched by equality rather than `is`, so it is a single value, while the
            // other two states carry data passed to their content.
            RemoteHomeState.Loading ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }

            is RemoteHomeState.SignedIn ->
                SignedInManager(
                    state = current,
                    viewModel = viewModel,
                    onOpenSettings = onOpenSettings,
                    onDisconnected = onDisconnected,
                    modifier = Modifier.fillMaxSize(),
                )
        }
    }
}


@Composable

private fun RemoteLoginButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = DimTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(modifier = Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(RemotePrimary), contentAlignment = Alignment.Center) {
            // The glyph takes the theme background colour so it shows against the RemotePrimary
            // tile; its description is null because the label text beside it names the action.
            DimIcon(icon = DimIcons.googleG, contentDescription = null, size = DimIconSize.MD, tint = colors.background)
        }
        Spacer(Modifier.width(DimTheme.spacing.lg))
        DimText(text = text, style = DimTheme.type.buttonLabel, color = RemotePrimary)
    }
}

@Composable

private fun RemoteBrandMark(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        DimIcon(
            icon = DimIcons.zallaRoMark,
            contentDescription = null,
            size = DimIconSize.XXL,
            tint = DimTheme.colors.foreground,
            modifier = Modifier.fillMaxWidth().offset(y = (-8).dp),
        )
    }
}

@Composable

private fun RemoteLoginBackdrop(modifier: Modifier = Modifier) {
    // Alpha set on the graphics layer fades both circles together, as one layer.
    Canvas(modifier = modifier.graphicsLayer { alpha = 0.18f }) {
        // Radius scales with the shorter side: on a 400×800 canvas, minDimension is 400, so the
        // radius is 136 and the centre is (200, 272).
        drawCircle(
            brush = Brush.radialGradient(listOf(Color(0xFFFF2E7F), Color.Transparent), radius = size.minDimension * 0.34f),
            radius = size.minDimension * 0.34f,
            center = Offset(size.width * 0.5f, size.height * 0.34f),
        )
        // Centred below the bottom edge: on 400×800 the radius is 152 and the centre is y = 816,
        // so only the top of the circle is visible.
        drawCircle(
            brush = Brush.radialGradient(listOf(RemotePrimary, Color.Transparent), radius = size.minDimension * 0.38f),
            radius = size.minDimension * 0.38f,
            center = Offset(size.width * 0.5f, size.height + size.minDimension * 0.04f),
        )
    }
}

@Composable
private fun RemoteLockIcon(color: Color) {
    Canvas(modifier = Modifier.size(13.dp, 15.dp)) {
        // Stroke width is converted from dp so the shackle keeps the same thickness at any screen
        // density.
        val stroke = 1.6.dp.toPx()
        // Body fills the lower 54% of the 15dp height, starting at 46% (about 6.9dp down), with
        // 3dp rounded corners.
        drawRoundRect(
            color = color,
            topLeft = Offset(0f, size.height * 0.46f),
            size = androidx.compose.ui.geometry.Size(size.width, size.height * 0.54f),
            cornerRadius = CornerRadius(3.dp.toPx(), 3.dp.toPx()),
            style = Fill,
        )
        // Angles start at 180° (left) and sweep 180° clockwise over the top, drawing the upper
        // half of an oval that is 56% wide and centred horizontally (0.22 + 0.56 + 0.22 = 1); the
        // arc ends sit at 36% of the height.
        drawArc(
            color = color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(size.width * 0.22f, 0f),
            size = androidx.compose.ui.geometry.Size(size.width * 0.56f, size.height * 0.72f),
            style = Stroke(width = stroke),
        )
    }
}
