/*
 * Shows the Remote home and project screens by reading the state of RemoteHomeViewModel and
 * picking a screen for Loading, SignedOut or SignedIn. The signed-out path draws a login page over
 * an animated backdrop. A fixed-seed particle list feeds a pure per-frame function, and a frame
 * loop advances the elapsed time that function reads. The signed-in home keeps a saved device
 * selection, starts session loads for that device, and lists its device chips, an offline banner
 * and project rows. The project screen loads the missing sessions, lists them and hosts a
 * new-session InputBar with a goal dialog. Labels, indicators and navigation rules come from pure
 * extension functions on RemoteProjectUi and RemoteSessionUi, and every data change goes back
 * through view-model callbacks.
 */
package com.zallaro.remote.remote

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallaro.remote.chat.ChatSettingsUiState
import com.zallaro.remote.chat.InputBar
import com.zallaro.remote.rcp.OutgoingAttachment
import com.zallaro.remote.data.remote.RemoteOAuthRegion
import com.zallaro.remote.settings.ComputerPairingContent
import com.zallaro.remote.ui.components.DimBackButton
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimPanel
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.components.StatusDot
import com.zallaro.remote.ui.components.chat.InputBarMenuInteractionShield
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.floor
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged

private const val REMOTE_LOGIN_PARTICLE_COUNT = 18

private const val REMOTE_LOGIN_PARTICLE_SEED = 0x51a7c3e2L

/**
 * 33,333,334 ns is one thirtieth of a second (33,333,333.3 ns) rounded up.
 */
private const val REMOTE_LOGIN_FRAME_INTERVAL_NANOS = 33_333_334L

private const val UINT32_MASK = 0xffff_ffffL
/**
 * This is 2^32 as a float, the size of the unsigned 32-bit range.
 */
private const val UINT32_MAX_FLOAT = 4_294_967_296f

/**
 * Entry composable for the home route. Sign-in, region and refresh actions go to the view model
 * through method references. Navigation goes out through the caller's lambdas, so this screen
 * never navigates by itself.
 */
@Composable
fun RemoteHomeScreen(
    onOpenSettings: () -> Unit,
    onOpenProject: (workspaceId: String, projectName: String) -> Unit,
    onOpenScanner: () -> Unit,
    onClaimPairCode: (String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RemoteHomeViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so hidden
    // screens do not recompose on state changes.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Box(modifier = modifier.fillMaxSize()) {
        // The state is copied into a local val because a delegated property cannot be smart cast.
        // Binding it lets the SignedOut and SignedIn branches read their subclass fields.
        when (val value = state) {
            RemoteHomeState.Loading -> LoadingScreen(Modifier.fillMaxSize())
            is RemoteHomeState.SignedOut -> SignedOutScreen(
                state = value,
                onSignIn = viewModel::signIn,
                onSelectRegion = viewModel::selectOAuthRegion,
                onOpenSettings = onOpenSettings,
                modifier = Modifier.fillMaxSize(),
            )
            is RemoteHomeState.SignedIn -> SignedInScreen(
                signedIn = value,
                onLoadDeviceSessions = viewModel::loadDeviceSessions,
                onRefresh = viewModel::refresh,
                onClearError = viewModel::clearError,
                onOpenProject = onOpenProject,
                onOpenSettings = onOpenSettings,
                onOpenScanner = onOpenScanner,
                onClaimPairCode = onClaimPairCode,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Project route for one device and project id. It reads the same view-model state as the home
 * screen, so a SignedOut or Loading state here replaces the project content entirely.
 */
@Composable
fun RemoteProjectScreen(
    deviceId: String,
    projectId: String,
    onBack: () -> Unit,
    onOpenSession: (computerId: String, projectId: String, endpointId: String, sessionId: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RemoteHomeViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The modifier is built once and handed to whichever branch is chosen, so all three screens
    // fill the same space.
    val forwardedModifier = modifier.fillMaxSize()

    when (val screenState = state) {
        RemoteHomeState.Loading -> LoadingScreen(forwardedModifier)

        is RemoteHomeState.SignedOut -> SignedOutProjectScreen(
            onBack = onBack,
            modifier = forwardedModifier,
        )

        is RemoteHomeState.SignedIn -> SignedInProjectScreen(
            state = screenState,
            deviceId = deviceId,
            projectId = projectId,
            onBack = onBack,
            onLoadDeviceSessions = viewModel::loadDeviceSessions,
            onRefreshDeviceSessions = viewModel::refreshDeviceSessions,
            onOpenSession = onOpenSession,
            onCreateSession = viewModel::createSessionInProject,
            supportsNewSessionAttachments = viewModel::supportsNewSessionAttachments,
            onLoadNewSessionComposer = viewModel::loadNewSessionComposer,
            onSetNewSessionMode = viewModel::setNewSessionMode,
            onSetNewSessionToolPermission = viewModel::setNewSessionToolPermission,
            onSetNewSessionModel = viewModel::setNewSessionModel,
            onSetNewSessionReasoning = viewModel::setNewSessionReasoning,
            modifier = forwardedModifier,
        )
    }
}

// Scaffold with a centered progress indicator while the remote state is loading.
@Composable
private fun LoadingScreen(modifier: Modifier) {
    DimScaffold(
        modifier = modifier,
        topBar = {},
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    }
}

/**
 * Thin wrapper. The positional arguments must stay in the same order as the parameters of
 * SignedOutContent.
 */
@Composable
private fun SignedOutScreen(
    state: RemoteHomeState.SignedOut,
    onSignIn: () -> Unit,
    onSelectRegion: (RemoteOAuthRegion) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier,
) {
    SignedOutContent(state, onSignIn, onSelectRegion, onOpenSettings, modifier)
}

// Signed-out login screen. It lays out the brand header with a settings button,
// the tagline, the sign-in message, any error, the sign-in button and the
// security note.
@Composable
private fun SignedOutContent(
    state: RemoteHomeState.SignedOut,
    onSignIn: () -> Unit,
    onSelectRegion: (RemoteOAuthRegion) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier,
) {
    val colors = DimTheme.colors
    Box(modifier = modifier.background(colors.background), contentAlignment = Alignment.TopStart) {
        // The backdrop is the first child of the Box, so everything in the Column below is drawn
        // over it.
        RemoteLoginBackdrop(modifier = Modifier.fillMaxSize())
        // The status-bar and navigation-bar insets are applied here, because the backdrop behind
        // is meant to run edge to edge.
        Column(
            modifier =
                Modifier.fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = DimTheme.spacing.xl, vertical = DimTheme.spacing.sm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                DimText(
                    text = mobileString("brand.name"),
                    style = DimTheme.type.title,
                    color = colors.foreground,
                )
                // The weighted spacer takes all free width in the row, which pushes the settings
                // button to the end.
                Spacer(Modifier.weight(1f))
                DimIconButton(
                    icon = DimIcons.settings,
                    onClick = onOpenSettings,
                )
            }
            // The weighted spacers 0.7, 1 and 0.45 share the height the fixed children leave free.
            // For example, 300 dp of free height splits into about 98 dp, 140 dp and 63 dp, which
            // keeps the brand block above the middle.
            Spacer(Modifier.weight(0.7f))
            RemoteBrandMark(Modifier.size(80.dp))
            Spacer(Modifier.height(DimTheme.spacing.md))
            DimText(
                text = mobileString("brand.tagline"),
                style =
                    DimTheme.type.display.copy(
                        fontSize = 30.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 37.sp,
                    ),
                color = colors.foreground,
                maxLines = 1,
            )
            Spacer(Modifier.height(DimTheme.spacing.md))
            // When the config is missing, both the message and its colour switch to the
            // destructive variant. The sign-in button below is disabled in that case too.
            DimText(
                text =
                    if (state.configMissing) mobileString("login.configMissing")
                    else mobileString("login.subtitle"),
                style = DimTheme.type.body.copy(textAlign = TextAlign.Center),
                color = if (state.configMissing) colors.destructive else colors.mutedForeground,
                modifier = Modifier.fillMaxWidth(0.9f),
            )
            // The error line is added only when the state carries a message, and it is cut to two
            // lines with an ellipsis.
            state.error?.let {
                Spacer(Modifier.height(DimTheme.spacing.md))
                DimText(
                    text = it,
                    style = DimTheme.type.caption.copy(textAlign = TextAlign.Center),
                    color = colors.destructive,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.weight(1f))
            // The region picks the issuer that signIn uses.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm)) {
                DimText(text = mobileString("login.region.label"), style = DimTheme.type.caption, color = colors.mutedForeground)
                // One chip is built per enum entry, in declaration order. Every entry other than
                // CN gets the global label.
                RemoteOAuthRegion.entries.forEach { region ->
                    val selected = region == state.selectedOAuthRegion
                    // The selected chip is filled with the primary colour. Clicks are disabled
                    // while signing in, so the region cannot change mid-flow.
                    DimText(
                        text = mobileString(if (region == RemoteOAuthRegion.CN) "login.region.cn" else "login.region.global"),
                        style = DimTheme.type.label,
                        color = if (selected) colors.primaryForeground else colors.foreground,
                        modifier = Modifier.clip(DimTheme.shapes.full)
                            .background(if (selected) colors.primary else colors.surface)
                            .clickable(enabled = !state.signingIn) { onSelectRegion(region) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
            Spacer(Modifier.height(DimTheme.spacing.md))
            // The button is enabled only when no sign-in is running and the config is present.
            // While signing in, its label switches to the progress text.
            RemoteLoginButton(
                text = if (state.signingIn) mobileString("login.signingIn") else mobileString("login.action"),
                enabled = !state.signingIn && !state.configMissing,
                onClick = onSignIn,
            )
            Spacer(Modifier.height(DimTheme.spacing.lg))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                RemoteLockIcon(colors.mutedForeground)
                Spacer(Modifier.width(DimTheme.spacing.sm))
                DimText(
                    text = mobileString("login.securityNote"),
                    style = DimTheme.type.caption,
                    color = colors.mutedForeground,
                )
            }
            // The smallest weight leaves the least space under the security note, so the content
            // sits slightly low.
            Spacer(Modifier.weight(0.45f))
        }
    }
}

/**
 * Pill-shaped sign-in button with its own press feedback. The ripple is turned off (indication =
 * null). A press instead swaps in the pressed colour and scales to 0.98, and a disabled button
 * draws fill and text at 45% alpha.
 */
@Composable
private fun RemoteLoginButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    val colors = DimTheme.colors
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val shape = DimTheme.shapes.full
    val alpha = if (enabled) 1f else 0.45f
    // The pressed colour comes from the interaction source collected above. It only changes while
    // clickable is enabled and receiving presses.
    val fill = if (pressed) colors.primaryPressed else colors.primary

    // Modifier order matters here. graphicsLayer comes first so the scale affects the whole
    // button. Clip comes before background so the fill is rounded. Height and padding come after
    // clickable, so the full 58 dp area responds to taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // The scale is applied only when the button is both pressed and enabled.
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
        // The chevron is pinned to the end of the Box, while the label stays centred by
        // contentAlignment.
        DimIcon(
            icon = DimIcons.chevronRight,
            tint = textColor,
            modifier = Modifier.align(Alignment.CenterEnd),
            size = 22.dp,
        )
    }
}

/**
 * Draws the brand tile: a dark rounded square with six green rounded bars. The shadow comes from
 * graphicsLayer using the theme's xl shape. Because clip is false, the shadow is not cut off at
 * the bounds.
 */
@Composable
private fun RemoteBrandMark(modifier: Modifier = Modifier) {
    val colors = DimTheme.colors
    val shape = DimTheme.shapes.xl
    Canvas(
        modifier = modifier.graphicsLayer {
            // The 12 dp elevation is converted to pixels inside the graphicsLayer scope, which
            // carries the current density.
            shadowElevation = 12.dp.toPx()
            this.shape = shape
            clip = false
            spotShadowColor = colors.primary.copy(alpha = 0.22f)
            ambientShadowColor = colors.primary.copy(alpha = 0.22f)
        }
    ) {
        // The corner radius is 20% of the width. On the 80 dp mark used by the login screen, that
        // is 16 dp.
        drawRoundRect(
            brush = Brush.verticalGradient(listOf(Color(0xFF2A2A2C), Color(0xFF09090A))),
            cornerRadius = CornerRadius(size.width * 0.20f),
        )
        // Bars are laid out on a 12-unit grid scaled to the canvas width.
        val s = size.width / 12f
        // segment maps grid units to pixels. At 80 dp width s is about 6.67 dp, so segment(4.2,
        // 2.2, 3.6, 1.5) draws a 24 × 10 dp bar whose top-left corner is at 28, 14.7 dp, with
        // about 2.3 dp corners.
        fun segment(xSq: Float, ySq: Float, wSq: Float, hSq: Float) {
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(Color(0xFF18F25B), colors.primary)),
                topLeft = Offset(xSq * s, ySq * s),
                size = Size(wSq * s, hSq * s),
                cornerRadius = CornerRadius(0.35f * s),
            )
        }
        // Two wide bars sit at grid rows 2.2 and 8.3. Four 1.5-unit squares sit in columns 2.7 and
        // 7.8 at rows 4.2 and 6.15.
        segment(4.2f, 2.2f, 3.6f, 1.5f)
        segment(4.2f, 8.3f, 3.6f, 1.5f)
        segment(2.7f, 4.2f, 1.5f, 1.5f)
        segment(2.7f, 6.15f, 1.5f, 1.5f)
        segment(7.8f, 4.2f, 1.5f, 1.5f)
        segment(7.8f, 6.15f, 1.5f, 1.5f)
    }
}

/**
 * Default particle count used by remoteLoginParticleSeeds.
 */
private const val RemoteLoginParticleCount = 18

/**
 * Full-screen login background: a radial glow, three outlined ovals, and particles that drift
 * outward as they move toward the viewer. elapsedSeconds is read inside the Canvas draw block, so
 * each change made by the frame loop only redraws the canvas. The particle layout itself never
 * changes.
 */
@Composable
private fun RemoteLoginBackdrop(modifier: Modifier = Modifier) {
    val primary = DimTheme.colors.primary
    // A background luminance under 0.5 counts as dark. That choice only selects the particle alpha
    // range below.
    val isDark = DimTheme.colors.background.luminance() < 0.5f
    val context = LocalContext.current
    // The system animator duration scale is read once per remembered context. A scale of 0 freezes
    // the particles at elapsed time 0. A settings change while this stays composed is not seen
    // unless the context changes.
    val animationsEnabled = remember(context) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1.0f,
        ) > 0.0f
    }
    // The seeds are computed once per composition lifetime. Since the generator is seeded with a
    // fixed value, the list is identical on every run.
    val particleSeeds = remember { remoteLoginParticleSeeds() }
    var elapsedSeconds by remember { mutableStateOf(0.0f) }

    // The effect restarts when animationsEnabled flips and resets the clock first, so turning
    // animations off shows the time-0 layout. The loop never returns by itself and ends only when
    // the effect is cancelled.
    LaunchedEffect(animationsEnabled) {
        elapsedSeconds = 0.0f
        if (!animationsEnabled) return@LaunchedEffect

        // Two frame waits set the baseline. The first accepted step is then measured against a
        // real earlier frame, not against zero.
        var previousFrameTimeNanos = withFrameNanos { it }
        var frameTimeNanos = withFrameNanos { it }
        while (true) {
            // The delta is taken from the last accepted frame, not the last frame, so skipped
            // frames add up. At 60 Hz a 16,666,667 ns delta is skipped. The next one is 33,333,334
            // ns, which meets the threshold and adds about 0.0333 s.
            val frameDeltaNanos = frameTimeNanos - previousFrameTimeNanos
            // Advance the animation at most about 30 times per second.
            if (frameDeltaNanos >= 33_333_334L) {
                // Nanoseconds are converted to fractional seconds. After that,
                // previousFrameTimeNanos moves forward only on accepted frames.
                elapsedSeconds += frameDeltaNanos / 1_000_000_000.0f
                previousFrameTimeNanos = frameTimeNanos
            }
            frameTimeNanos = withFrameNanos { it }
        }
    }

    Canvas(modifier = modifier) {
        // The glow is centred at half the width and 35% of the height. Its radius is 46% of the
        // width, and it fades to transparent at the edge.
        val glowCenter = Offset(size.width * 0.5f, size.height * 0.35f)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    primary.copy(alpha = 0.10f),
                    primary.copy(alpha = 0.03f),
                    Color.Transparent,
                ),
                center = glowCenter,
                radius = size.width * 0.46f,
            ),
            radius = size.width * 0.46f,
            center = glowCenter,
        )

        // Each array holds left, top, width and height as fractions of the canvas. Negative lefts
        // and widths over 1 let the ovals run off screen, so the first spans x from -0.42 to 0.93
        // of the width.
        val ringStroke = Stroke(width = 0.95.dp.toPx(), cap = StrokeCap.Round)
        listOf(
            floatArrayOf(-0.42f, 0.20f, 1.35f, 0.58f),
            floatArrayOf(0.05f, 0.27f, 1.30f, 0.48f),
            floatArrayOf(-0.65f, 0.34f, 1.18f, 0.52f),
        ).forEach { ring ->
            drawOval(
                color = primary.copy(alpha = 0.17f),
                topLeft = Offset(size.width * ring[0], size.height * ring[1]),
                size = Size(size.width * ring[2], size.height * ring[3]),
                style = ringStroke,
            )
        }

        // The alpha is interpolated by depth from the near value to the far value. In a dark
        // theme, depth 0.5 gives 0.10 + 0.20 × 0.5 = 0.20.
        val particleAlphaNear = if (isDark) 0.10f else 0.08f
        val particleAlphaFar = if (isDark) 0.30f else 0.24f
        // Particles whose frame is null are outside the canvas or in a protected area, and are
        // skipped for this draw only.
        particleSeeds.forEach { particle ->
            val frame = remoteLoginParticleFrame(
                particle = particle,
                elapsedSeconds = elapsedSeconds,
            ) ?: return@forEach
            drawCircle(
                color = primary.copy(
                    alpha = particleAlphaNear +
                        (particleAlphaFar - particleAlphaNear) * frame.depth,
                ),
                radius = frame.radiusDp.dp.toPx(),
                center = Offset(size.width * frame.x, size.height * frame.y),
            )
        }
    }
}

/**
 * Builds count particle seeds from a local generator that always starts from the same value, so
 * equal counts give equal lists. Each particle takes five draws in the order x, y, depth, speed,
 * radius. Reordering the fields changes every particle. Speed falls in 0.8..2.0 and radiusDp in
 * 0.035..0.07.
 */
internal fun remoteLoginParticleSeeds(
    count: Int = RemoteLoginParticleCount,
): List<RemoteLoginParticleSeed> {
    // A negative count throws IllegalArgumentException, and zero returns an empty list.
    require(count >= 0) { "Particle count must be non-negative" }

    // Fixed-seed linear congruential generator so the particle layout is stable.
    var state = 0x51A7C3E2L
    fun nextUnitFloat(): Float {
        // The state is always below 2^32 and the multiplier below 2^21, so the product fits a Long
        // without overflow. The mask keeps the low 32 bits, which is the modulus of the generator.
        state = (state * 1_664_525L + 1_013_904_223L) and 0xFFFF_FFFFL
        // Dividing the 32-bit state by 2^32 scales it into the unit range used for positions and
        // factors.
        return (state / 4_294_967_296.0f)
    }

    // List(count) calls the builder in index order, so particle i always receives draws 5i to
    // 5i+4.
    return List(count) {
        RemoteLoginParticleSeed(
            x = nextUnitFloat(),
            y = nextUnitFloat(),
            depth = nextUnitFloat(),
            speed = 0.80f + nextUnitFloat() * 1.20f,
            radiusDp = 0.035f + nextUnitFloat() * 0.035f,
        )
    }
}

/**
 * Projects one particle at a given time. depth cycles through 0..1 at particle.speed cycles per
 * second, starting from the seed depth. scale grows with depth, so the point moves away from the
 * centre. Example with x 0.9, depth 0.2, speed 1: at 0.5 s scale is 1.166 and x is 0.967. At 0.7 s
 * depth is 0.9, scale is 1.322 and x is 1.029, so null is returned.
 */
internal fun remoteLoginParticleFrame(
    particle: RemoteLoginParticleSeed,
    elapsedSeconds: Float,
): RemoteLoginParticleFrame? {
    // NaN, infinite or negative times throw IllegalArgumentException before any maths runs.
    require(elapsedSeconds.isFinite() && elapsedSeconds >= 0.0f) {
        "Particle elapsed time must be finite and non-negative"
    }

    val front = particle.depth + elapsedSeconds * particle.speed
    // Taking the fractional part wraps depth back to 0 each cycle. For a front of 2.3, depth is
    // 0.3.
    val depth = front - floor(front)
    // The scale runs from 0.62 at depth 0 up to just under 1.40 as depth nears 1.
    val scale = 0.62f + depth * 0.78f
    val x = 0.5f + (particle.x - 0.5f) * scale
    val y = 0.5f + (particle.y - 0.5f) * scale
    // Null is returned for points pushed outside the unit square or landing in one of the
    // rectangles checked by remoteLoginParticleIsProtected.
    if (
        x !in 0.0f..1.0f ||
        y !in 0.0f..1.0f ||
        remoteLoginParticleIsProtected(x = x, y = y)
    ) {
        return null
    }

    // The radius grows by a factor from 0.55 to 1.65 with depth. A 0.05 dp seed at depth 0.5 is
    // drawn at 0.055 dp.
    return RemoteLoginParticleFrame(
        x = x,
        y = y,
        depth = depth,
        radiusDp = particle.radiusDp * (0.55f + depth * 1.10f),
    )
}

/**
 * 16 dp padlock drawn with a single round-capped stroke. The body is a rounded rectangle from 42%
 * to 90% of the height. The shackle is one cubic arch.
 */
@Composable
private fun RemoteLockIcon(color: Color) {
    Canvas(Modifier.size(16.dp)) {
        val stroke = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round)
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width * 0.18f, size.height * 0.42f),
            size = Size(size.width * 0.64f, size.height * 0.48f),
            cornerRadius = CornerRadius(size.width * 0.12f),
            style = stroke,
        )
        // The shackle starts and ends at 43% of the height, just inside the body top at 42%, so
        // the stroke meets the body. The control points at 8% of the height give the arch its
        // height.
        val shackle = Path().apply {
            moveTo(size.width * 0.33f, size.height * 0.43f)
            cubicTo(
                size.width * 0.33f, size.height * 0.08f,
                size.width * 0.67f, size.height * 0.08f,
                size.width * 0.67f, size.height * 0.43f,
            )
        }
        drawPath(shackle, color = color, style = stroke)
    }
}

// The signed-in screen keeps the selected device and notice state, runs its effects and lays
// out the scaffold, top bar, refresh area and snackbar.
// SignedInHomeRefreshBox and remotePreferredDeviceId are declared elsewhere in this file.
@Composable
private fun SignedInScreen(
    signedIn: RemoteHomeState.SignedIn,
    onLoadDeviceSessions: (String) -> Unit,
    onRefresh: () -> Unit,
    onClearError: (String) -> Unit,
    onOpenProject: (String, String) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenScanner: () -> Unit,
    onClaimPairCode: (String) -> Unit,
    modifier: Modifier,
) {
    // rememberSaveable keeps the choice across configuration changes. The MutableState object
    // itself is handed to SignedInContent, so a chip selection writes straight into it.
    val selectedDeviceIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedDeviceId by selectedDeviceIdState
    var notice by remember { mutableStateOf<String?>(null) }
    // The active id is resolved on every composition. It is the saved id while that device still
    // exists, otherwise the first online device, otherwise the first device. With [A offline, B
    // online] and nothing saved, B is shown before the effect below writes it back.
    val activeSelectedDeviceId = remotePreferredDeviceId(signedIn.devices, selectedDeviceId)
    val device = signedIn.devices.firstOrNull { it.id == activeSelectedDeviceId }

    // Writes the resolved id back whenever the device list changes, so the saved selection follows
    // a removed device to its replacement.
    LaunchedEffect(signedIn.devices) {
        selectedDeviceId = remotePreferredDeviceId(signedIn.devices, selectedDeviceId)
    }

    // Loads sessions for the selected device while any of its projects has none loaded yet.
    LaunchedEffect(
        device?.id,
        signedIn.refreshing,
        signedIn.loadingSessionsDeviceId,
        device
            ?.projects
            ?.joinToString(separator = "|") { project ->
                "${project.id}:${project.sessionsLoaded}:${project.sessions.size}"
            },
    ) {
        // The last effect key joins id, loaded flag and session count per project, such as
        // "p1:false:0|p2:true:3". Any change to one of them restarts this check.
        val selected = device ?: return@LaunchedEffect
        // Nothing is requested while a full refresh runs or while this device is already loading.
        // That stops the restarts above from issuing duplicate loads.
        if (signedIn.refreshing || signedIn.loadingSessionsDeviceId == selected.id) {
            return@LaunchedEffect
        }
        // One unloaded project is enough to reload sessions for the whole device.
        if (selected.projects.any { project -> !project.sessionsLoaded }) {
            onLoadDeviceSessions(selected.id)
        }
    }

    // Shows the error as a notice, then clears it unless a newer notice replaced it meanwhile.
    LaunchedEffect(signedIn.error) {
        val message = signedIn.error ?: return@LaunchedEffect
        notice = message
        // The notice stays for 2.4 s. A different error cancels this coroutine during the delay
        // and starts a new one.
        delay(2_400)
        if (notice == message) {
            notice = null
            // The shown message is passed back so the view model is told exactly which error was
            // dismissed.
            onClearError(message)
        }
    }

    DimScaffold(
        modifier = modifier,
        topBar = {
            DimTopBar(
                title = "Remote",
                actions = { RemoteSettingsButton(onOpenSettings = onOpenSettings) },
            )
        },
    ) {
        // A Box lets the snackbar overlay the bottom of the content instead of taking space in the
        // Column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SignedInHomeRefreshBox(
                    signedIn = signedIn,
                    onRefresh = onRefresh,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // The state object, not its value, is passed so device chips can change the
                    // selection.
                    SignedInContent(
                        signedIn = signedIn,
                        onOpenScanner = onOpenScanner,
                        onClaimPairCode = onClaimPairCode,
                        selectedDevice = device,
                        selectedDeviceId = selectedDeviceIdState,
                        onOpenProject = onOpenProject,
                    )
                }
            }
            // Placed after the Column, the snackbar draws on top of the list.
            notice?.let { message ->
                DimSnackbar(
                    message = message,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.md),
                    variant = DimSnackbarVariant.Destructive,
                )
            }
        }
    }
}

/**
 * Picks one of three bodies in this order: a spinner while refreshing with no devices, the pairing
 * content when there are no devices, or the computer home. A refresh that returns an empty list
 * therefore ends on the pairing content.
 */
@Composable
internal fun SignedInContent(
    signedIn: RemoteHomeState.SignedIn,
    onOpenScanner: () -> Unit,
    onClaimPairCode: (String) -> Unit,
    selectedDevice: RemoteDeviceUi?,
    selectedDeviceId: MutableState<String?>,
    onOpenProject: (String, String) -> Unit,
) {
    if (signedIn.refreshing && signedIn.devices.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            DimSpinner()
        }
    } else if (signedIn.devices.isEmpty()) {
        // The arguments are positional and must follow the parameter order of
        // ComputerPairingContent.
        ComputerPairingContent(
            signedIn,
            onOpenScanner,
            onClaimPairCode,
            Modifier.fillMaxSize(),
            null,
        )
    } else {
        // The selector is rebuilt only when a different MutableState instance arrives, so
        // recompositions reuse the same callback.
        val onSelectDevice = remember(selectedDeviceId) { SignedInDeviceSelector(selectedDeviceId) }
        RemoteComputerHome(
            signedIn,
            selectedDevice?.id,
            onSelectDevice,
            ProjectOpener(selectedDevice, onOpenProject),
            Modifier.fillMaxSize(),
        )
    }
}

@Composable
private fun RemoteSettingsButton(onOpenSettings: () -> Unit) {
    DimIconButton(icon = DimIcons.settings, onClick = onOpenSettings)
}

/**
 * Wraps the home content in pull-to-refresh. The spinner shows only when
 * remoteHomeRefreshIndicatorActive says so, so background refreshes stay silent. scale = false
 * keeps the indicator at full size while it is pulled.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun SignedInHomeRefreshBox(
    signedIn: RemoteHomeState.SignedIn,
    onRefresh: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val colors = DimTheme.colors
    // The same flag drives both the pull state and the indicator, so they cannot disagree about
    // whether a refresh is showing.
    val refreshIndicatorActive = remoteHomeRefreshIndicatorActive(signedIn)
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshIndicatorActive,
        onRefresh = onRefresh,
    )
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.background)
            .pullRefresh(pullRefreshState),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content is drawn first, and the indicator overlays it at top centre.
        content()
        PullRefreshIndicator(
            refreshing = refreshIndicatorActive,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = colors.surface,
            contentColor = colors.primary,
            scale = false,
        )
    }
}

// The pull indicator shows only for a user-started refresh while devices are listed.
fun remoteHomeRefreshIndicatorActive(
    state: RemoteHomeState.SignedIn,
): Boolean = state.userRefreshing && state.devices.isNotEmpty()

/**
 * Project route shown while signed out: a top bar with a back arrow and a fixed explanatory panel.
 * No data is loaded here.
 */
@Composable
private fun SignedOutProjectScreen(onBack: () -> Unit, modifier: Modifier) {
    DimScaffold(
        modifier = modifier,
        topBar = {
            DimTopBar(
                "Remote",
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) {
        DimPanel(
            content = { Text("Zallaro on a desktop must load the relay config before it can appear here.") },
        )
    }
}

/**
 * Shows only a back button for the signed-out project route.
 */
@Composable
internal fun SignedOutProjectContent(
    onBack: () -> Unit,
) {
    DimBackButton(onBack)
}

// Finds the selected device and project, loads the project's sessions when they are missing,
// and lays out the top bar, error banner and project content.
@Composable
private fun SignedInProjectScreen(
    state: RemoteHomeState.SignedIn,
    deviceId: String,
    projectId: String,
    onBack: () -> Unit,
    onLoadDeviceSessions: (String) -> Unit,
    onRefreshDeviceSessions: (String) -> Unit,
    onOpenSession: (String, String, String, String) -> Unit,
    onCreateSession: (
        String,
        String,
        String,
        List<OutgoingAttachment>,
        String,
        (Boolean) -> Unit
    ) -> Unit,
    supportsNewSessionAttachments: (String, String) -> Boolean,
    onLoadNewSessionComposer: (String, String, String?) -> Unit,
    onSetNewSessionMode: (String, String, String, String?) -> Unit,
    onSetNewSessionToolPermission: (String, String, String) -> Unit,
    onSetNewSessionModel: (String, String, String, String) -> Unit,
    onSetNewSessionReasoning: (String, String, String) -> Unit,
    modifier: Modifier,
) {
    // Both lookups yield null when the id is not present in the current state. RemoteSessionPanel
    // then shows a not-found message.
    val device = state.devices.firstOrNull { it.id == deviceId }
    val project = device?.projects?.firstOrNull { it.id == projectId }

    // The keys cover everything the condition reads. Once a load finishes, or a refresh or load
    // for this device stops, the check runs again.
    LaunchedEffect(device?.id, project?.id, project?.sessionsLoaded, state.refreshing, state.loadingSessionsDeviceId) {
        // Loads the whole device when this project has no sessions loaded and nothing is already
        // loading. This mirrors the rule of the home screen.
        if (device != null && project != null && !project.sessionsLoaded && !state.refreshing && state.loadingSessionsDeviceId != device.id) {
            onLoadDeviceSessions(device.id)
        }
    }

    // The title falls back to a fixed label when the project is unknown. The subtitle appears only
    // when both device and project are found.
    DimScaffold(
        modifier = modifier,
        topBar = {
            DimTopBar(
                title = project?.displayTitle() ?: "工作空间",
                subtitle = if (device != null && project != null) project.headerSubtitle(device) else null,
                actions = { RemoteSignedInBackButton(onBack) },
            )
        },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The error banner sits above the list for as long as state.error is non-null. This
            // screen does not clear it.
            state.error?.let { ErrorBanner(it) }
            SignedInProjectRefreshBox(
                state,
                device,
                project,
                {
                    // A pull on an unknown device or project does nothing. The indicator also
                    // stays off then, because its device id is null.
                    if (device != null && project != null) {
                        onRefreshDeviceSessions(device.id)
                    }
                },
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // RemoteSessionPanel shows a message for an unknown device or project and the
                // session list with the new-session composer otherwise.
                RemoteSessionPanel(
                    device = device,
                    project = project,
                    state = state,
                    supportsNewSessionAttachments = supportsNewSessionAttachments,
                    onOpenSession = onOpenSession,
                    onCreateSession = onCreateSession,
                    onLoadNewSessionComposer = onLoadNewSessionComposer,
                    onSetNewSessionMode = onSetNewSessionMode,
                    onSetNewSessionToolPermission = onSetNewSessionToolPermission,
                    onSetNewSessionModel = onSetNewSessionModel,
                    onSetNewSessionReasoning = onSetNewSessionReasoning,
                )
            }
        }
    }
}

@Composable
private fun RemoteSignedInBackButton(onBack: () -> Unit) {
    DimBackButton(onBack)
}

/**
 * Chooses between a not-found message and the project session home. Device is checked before
 * project, so a missing device always shows the device message.
 */
@Composable
private fun RemoteSessionPanel(
    device: RemoteDeviceUi?,
    project: RemoteProjectUi?,
    state: RemoteHomeState.SignedIn,
    supportsNewSessionAttachments: (String, String) -> Boolean,
    onOpenSession: (String, String, String, String) -> Unit,
    onCreateSession: (String, String, String, List<OutgoingAttachment>, String, (Boolean) -> Unit) -> Unit,
    onLoadNewSessionComposer: (String, String, String?) -> Unit,
    onSetNewSessionMode: (String, String, String, String?) -> Unit,
    onSetNewSessionToolPermission: (String, String, String) -> Unit,
    onSetNewSessionModel: (String, String, String, String) -> Unit,
    onSetNewSessionReasoning: (String, String, String) -> Unit
) {
    when {
        device == null -> EmptyRouteMessage("电脑不存在")
        project == null -> EmptyRouteMessage("工作空间不存在")
        else -> {
            // Composers are keyed by "endpointId:projectId", for example "e1:p1". A missing entry
            // falls back to a default NewSessionComposerUiState until loading fills it.
            val composerState = state.newSessionComposers["${project.endpointId}:${project.id}"] ?: NewSessionComposerUiState()
            ProjectSessionHome(
                project = project,
                composer = composerState,
                loading = state.loadingSessionsDeviceId == device.id,
                connectingSessionKey = state.connectingSessionKey,
                creating = state.creatingSessionProjectId == project.id,
                onOpenSession = onOpenSession,
                supportsAttachments = supportsNewSessionAttachments(project.computerId, project.endpointId),
                onCreateSession = onCreateSession,
                onLoadNewSessionComposer = onLoadNewSessionComposer,
                onSetNewSessionMode = onSetNewSessionMode,
                onSetNewSessionToolPermission = onSetNewSessionToolPermission,
                onSetNewSessionModel = onSetNewSessionModel,
                onSetNewSessionReasoning = onSetNewSessionReasoning,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Pull-to-refresh for the project list. Unlike the home box, the indicator keeps its default
 * scaling.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun SignedInProjectRefreshBox(
    state: RemoteHomeState.SignedIn,
    device: RemoteDeviceUi?,
    project: RemoteProjectUi?,
    onRefresh: () -> Unit,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    val colors = DimTheme.colors
    val deviceId = device?.id
    // An unknown project counts as not loaded, which keeps the indicator off.
    val projectSessionsLoaded = project?.sessionsLoaded == true
    val refreshing = remoteProjectRefreshIndicatorActive(
        state = state,
        deviceId = deviceId,
        projectSessionsLoaded = projectSessionsLoaded,
    )
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing,
        onRefresh = onRefresh,
    )

    Box(
        modifier = modifier
            .background(colors.background)
            .pullRefresh(pullRefreshState),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        PullRefreshIndicator(
            refreshing = refreshing,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = colors.surface,
            contentColor = colors.primary,
        )
    }
}

/**
 * True only for a user-started load of this device while the project's sessions are already
 * loaded. The first load shows the in-list spinner instead. The null check matters, because
 * without it a null deviceId would match a null userLoadingSessionsDeviceId.
 */
internal fun remoteProjectRefreshIndicatorActive(
    state: RemoteHomeState.SignedIn,
    deviceId: String?,
    projectSessionsLoaded: Boolean,
): Boolean =
    deviceId != null &&
        projectSessionsLoaded &&
        state.userLoadingSessionsDeviceId == deviceId

/**
 * Builds the home list as keyed lazy items: the device filter row, an offline banner when the
 * chosen device is offline, the header, then either an empty message or project rows.
 */
@Composable
private fun RemoteComputerHome(
    state: RemoteHomeState.SignedIn,
    selectedDeviceId: String?,
    onSelectDevice: (RemoteDeviceUi) -> Unit,
    onSelectProject: (RemoteProjectUi) -> Unit,
    modifier: Modifier,
) {
    // Fall back to the first device when the selected id is unknown
    val selectedDevice = state.devices.find { it.id == selectedDeviceId }
        ?: state.devices.firstOrNull()
    // Only projects that pass isVisibleProjectProjection are listed. An unknown device gives an
    // empty list.
    val projects = selectedDevice?.projects?.filter { it.isVisibleProjectProjection() }.orEmpty()
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(DimTheme.colors.background),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item(key = "machine-filter") {
            MachineFilterRow(
                devices = state.devices,
                selectedDeviceId = selectedDevice?.id,
                onSelectDevice = onSelectDevice,
            )
        }
        // The banner key includes the device id, so switching between offline devices creates a
        // distinct item.
        selectedDevice
            ?.takeUnless { it.online }
            ?.let { device ->
                item(key = "offline-device-banner:${device.id}") {
                    OfflineDeviceBanner(
                        state = state,
                        onSelectDevice = onSelectDevice,
                    )
                }
            }
        item(key = "sessions-header") {
            SessionsHeader()
        }
        when {
            selectedDevice == null -> item(key = "empty-device-projects") {
                EmptyDeviceProjects(modifier = Modifier.fillMaxWidth())
            }

            projects.isEmpty() -> item(key = "empty-projects") {
                EmptyProjects(modifier = Modifier.fillMaxWidth())
            }

            else -> itemsIndexed(
                items = projects,
                key = { _, project -> project.id },
            ) { index, project ->
                ProjectRow(
                    ui = project,
                    onClick = { onSelectProject(project) },
                )
                // A separator follows a built-in project unless it is the last row. With three
                // projects and the built-in one at index 0, the separator goes after row 0.
                if (project.isBuiltinProject() && index < projects.lastIndex) {
                    BuiltinProjectSeparator()
                }
            }
        }
    }
}

/**
 * Horizontal chip row keyed by device id, with 26 dp gaps and a 37 dp bottom pad before the next
 * item.
 */
@Composable
private fun MachineFilterRow(
    devices: List<RemoteDeviceUi>,
    selectedDeviceId: String?,
    onSelectDevice: (RemoteDeviceUi) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 37.dp),
        horizontalArrangement = Arrangement.spacedBy(26.dp),
    ) {
        items(devices, key = { it.id }) { device ->
            MachineFilterChip(
                ui = device,
                selected = selectedDeviceId == device.id,
                onClick = { onSelectDevice(device) },
            )
        }
    }
}

/**
 * The switch action exists only when some device is online, and it selects the first online one.
 * The banner is shown only for an offline selection, so that target is always another device.
 */
@Composable
private fun LazyItemScope.OfflineDeviceBanner(
    state: RemoteHomeState.SignedIn,
    onSelectDevice: (RemoteDeviceUi) -> Unit
) {
    val onlineDevice = state.devices.firstOrNull { it.online }
    RemoteOfflineBanner(
        title = mobileString("remote.offlineBannerTitle"),
        detail = mobileString("remote.offlineHomeDescription"),
        actionTitle = onlineDevice?.let { mobileString("remote.switchOnlineComputer") },
        onAction = onlineDevice?.let { device -> { onSelectDevice(device) } },
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
    )
}

/**
 * Device chip with its own press handling and no ripple. The semantics carry a spoken label and
 * the selected flag for accessibility services. A blank device name uses a fixed fallback.
 */
@Composable
private fun MachineFilterChip(ui: RemoteDeviceUi, selected: Boolean, onClick: () -> Unit) {
    val c = DimTheme.colors
    val inter = remember { MutableInteractionSource() }
    val pressed by inter.collectIsPressedAsState()
    val fg = if (selected) c.foreground else c.mutedForeground
    // Pressed state takes precedence over the selected background.
    val bg = if (pressed) c.surfaceAlt else if (selected) c.surface else Color.Transparent
    val name = ui.name.ifBlank { "未命名机器" }
    // The spoken label is built from the name plus the localized online or offline word, so screen
    // readers hear both.
    val accessibilityLabel = mobileString("remote.deviceA11yLabel", name, localizeUiText(if (ui.online) "在线" else "离线"))
    Row(
        modifier = Modifier
            .clip(DimTheme.shapes.full)
            .background(bg)
            .clickable(interactionSource = inter, indication = null, onClick = onClick)
            .semantics {
                contentDescription = accessibilityLabel
                this.selected = selected
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StatusDot(color = if (ui.online) c.success else c.mutedForeground, size = 8.dp)
        Spacer(Modifier.width(8.dp))
        DimIcon(DimIcons.monitor, tint = fg, size = 16.dp)
        Spacer(Modifier.width(8.dp))
        Column {
            DimText(name, DimTheme.type.label, fg, maxLines = 1, overflow = TextOverflow.Ellipsis)
            DimText(if (ui.online) "在线" else "离线", DimTheme.type.caption, c.mutedForeground, maxLines = 1)
        }
        if (selected) {
            Spacer(Modifier.width(8.dp))
            DimIcon(DimIcons.check, tint = c.foreground, size = 14.dp)
        }
    }
}

@Composable
private fun SessionsHeader() {
    DimText(
        "会话",
        DimTheme.type.caption,
        DimTheme.colors.mutedForeground,
        Modifier.padding(start = 16.dp, bottom = 8.dp),
        maxLines = 1
    )
}

// 顶层项目列表行。
@Composable
fun ProjectRow(ui: RemoteProjectUi, onClick: () -> Unit) {
    // All labels and flags are derived from the project's sessions by the extension functions
    // further down.
    val c = DimTheme.colors
    val activity = ui.activityLabel()
    val isDefault = ui.isBuiltinProject()
    val useWorkingSpinner = ui.showWorkingSpinner()
    val userNeedsAttention = ui.requiresUserAction()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The working spinner takes precedence over the attention dot. An idle project shows
        // neither, and its icon starts at the row edge.
        if (useWorkingSpinner) {
            DimSpinner(size = 14.dp)
            androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
        } else if (userNeedsAttention) {
            StatusDot(color = c.primary, size = 8.dp)
            androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
        }
        // Built-in projects use the home icon and all others the folder icon.
        DimIcon(if (isDefault) DimIcons.home else DimIcons.folder, tint = c.foreground, size = 20.dp)
        androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            DimText(ui.displayTitle(), style = DimTheme.type.body, color = c.foreground, maxLines = 1, overflow = TextOverflow.Ellipsis)
            androidx.compose.foundation.layout.Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                DimText(ui.statusLabel(), style = DimTheme.type.caption, color = c.mutedForeground, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // 中文备注：有活动徽标时显示在状态文字之后。
                ui.activityBadgeLabel()?.let { badge ->
                    androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
                    RemoteStatusBadge(badge)
                }
            }
        }
        // The time label is skipped when updatedAt is missing or cannot be parsed, because
        // activityLabel then returns an empty string.
        if (activity.isNotBlank()) {
            androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
            DimText(activity, style = DimTheme.type.caption, color = c.mutedForeground, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
        DimIcon(DimIcons.chevronRight, tint = c.mutedForeground, size = 18.dp)
    }
}

/**
 * Small tinted pill for a status word. The new-content text used by callers is swapped for its
 * localized string, and any other text is shown as given.
 */
@Composable
private fun RemoteStatusBadge(text: String) {
    val c = DimTheme.colors
    val labelText = if (text == "新内容") mobileString("remote.newContentBadge") else text
    DimText(
        labelText,
        style = DimTheme.type.caption,
        color = c.info,
        modifier = Modifier
            .clip(DimTheme.shapes.full)
            .background(c.info.copy(alpha = 0.12f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        maxLines = 1,
    )
}

/**
 * Offline notice card. The detail text wraps freely, unlike the one-line row labels.
 */
@Composable
private fun RemoteOfflineBanner(
    title: String,
    detail: String,
    actionTitle: String?,
    onAction: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    val colors = DimTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(DimTheme.shapes.md)
            .background(colors.surface)
            .padding(DimTheme.spacing.md),
        verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            DimIcon(DimIcons.monitorOff, colors.mutedForeground, size = 18.dp)
            Spacer(Modifier.width(DimTheme.spacing.sm))
            Column(Modifier.weight(1f)) {
                DimText(title, style = DimTheme.type.label, color = colors.foreground)
                Spacer(Modifier.height(2.dp))
                DimText(detail, style = DimTheme.type.caption, color = colors.mutedForeground)
            }
        }
        // The action link is only shown when both its title and handler are given.
        if (actionTitle != null && onAction != null) {
            DimText(
                actionTitle,
                style = DimTheme.type.label,
                color = colors.link,
                modifier = Modifier
                    .align(Alignment.End)
                    .clickable(onClick = onAction)
                    .padding(horizontal = 4.dp, vertical = 2.dp)
            )
        }
    }
}

/**
 * A hairline divider: the padding sits outside the 0.5 dp height, so only the line itself is
 * coloured.
 */
@Composable
private fun BuiltinProjectSeparator() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .height(0.5.dp)
            .background(DimTheme.colors.border.copy(alpha = 0.28f))
    )
}

/**
 * Session list for one project. The branches below are exclusive. Rows show whenever sessions
 * exist, even mid-load. Otherwise a spinner shows during a load, a placeholder before one, and the
 * empty text after a load finds nothing.
 */
@Composable
private fun ProjectSessionList(
    project: RemoteProjectUi,
    loading: Boolean,
    connectingSessionKey: String?,
    interactionBlocked: Boolean,
    onOpenSession: (String, String, String, String) -> Unit,
    bottomContentInset: Dp,
    modifier: Modifier,
) {
    val colors = DimTheme.colors
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Dismiss focus and the keyboard once the list starts scrolling.
    LaunchedEffect(listState, focusManager, keyboardController) {
        // distinctUntilChanged turns the flow into start and stop edges, so focus is cleared once
        // per scroll and not on every frame. clearFocus(true) forces the clear even if the focused
        // field would refuse it.
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .collect { scrolling ->
                if (scrolling) {
                    focusManager.clearFocus(true)

                    keyboardController?.hide()
                }
            }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.background),
        state = listState,
        contentPadding = PaddingValues(top = 8.dp, bottom = bottomContentInset + 24.dp),
    ) {
        // When the project is offline, the banner is always the first item and comes before any
        // sessions.
        if (!project.online) {
            item(key = "offline-project-banner:${project.id}") {
                OfflineProjectBanner()
            }
        }

        // Keys combine project and session id, so rows stay unique if two projects share a session
        // id.
        if (project.sessions.isNotEmpty()) {
            items(
                project.sessions,
                key = { session -> "${project.id}:${session.id}" },
            ) { session ->
                SessionProjectionRow(
                    project = project,
                    session = session,
                    connecting = connectingSessionKey == project.remoteSessionCacheKey(session.id),
                    interactionBlocked = interactionBlocked,
                    onOpenSession = onOpenSession,
                )
            }
            // Returning here prevents the loading, placeholder or empty items from being added
            // below real sessions.
            return@LazyColumn
        }

        // The spinner needs both flags: a load in progress and nothing loaded yet.
        if (loading && !project.sessionsLoaded) {
            item(key = "loading:${project.id}") {
                SessionListLoading()
            }
            return@LazyColumn
        }

        // Not loaded and not loading means the load effect has not started yet.
        if (!project.sessionsLoaded) {
            item(key = "placeholder:${project.id}") {
                SessionListPlaceholder()
            }
            return@LazyColumn
        }

        // Reached only when sessions are loaded and the list is empty.
        item(key = "empty:${project.id}") {
            SessionListEmpty()
        }
    }
}

/**
 * One session row. Indicators follow the precedence spinner, then action dot, then unread badge,
 * so at most one shows. The row is clickable only when navigation is allowed. Greyed titles and a
 * missing chevron mark rows that cannot be opened.
 */
@Composable
private fun SessionProjectionRow(
    project: RemoteProjectUi,
    session: RemoteSessionUi,
    connecting: Boolean,
    interactionBlocked: Boolean,
    onOpenSession: (computerId: String, projectId: String, endpointId: String, sessionId: String) -> Unit,
) {
    val colors = DimTheme.colors
    // The same rule sets the title colour, the click enabling and the chevron, so the three always
    // agree.
    val navigationEnabled = remoteSessionNavigationEnabled(project = project, session = session, connecting = connecting)
    val primaryColor = if (navigationEnabled) colors.foreground else colors.mutedForeground
    val activity = session.activityLabel()
    val detail = session.detailLabel(project = project, connecting = connecting)
    val showWorkingSpinner = session.showWorkingSpinner(
        project = project,
        connecting = connecting,
    )
    // The action dot is suppressed while the spinner shows.
    val showActionDot = !showWorkingSpinner && session.requiresUserAction(
        project = project,
        connecting = connecting,
    )
    // The unread badge appears only when neither other indicator is shown.
    val showNewBadge = !showWorkingSpinner && !showActionDot && session.showUnreadBadge()
    // While a composer menu is open, taps are still consumed by the row but do nothing, instead of
    // opening the session.
    Column(modifier = Modifier.fillMaxWidth().clickable(enabled = navigationEnabled, onClick = {
        if (!interactionBlocked) {
            onOpenSession(project.computerId, project.id, project.endpointId, session.id)
        }
    })) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 16.dp,
                vertical = 11.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showWorkingSpinner) {
                DimSpinner(size = 14.dp)
                Spacer(Modifier.width(10.dp))
            } else if (showActionDot) {
                StatusDot(
                    color = colors.primary,
                    size = 8.dp,
                )
                Spacer(Modifier.width(12.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                DimText(
                    text = session.title.ifBlank { "未命名会话" },
                    style = DimTheme.type.body,
                    color = primaryColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DimText(
                        text = detail,
                        style = DimTheme.type.caption,
                        color = colors.mutedForeground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (showNewBadge) {
                        Spacer(Modifier.width(6.dp))
                        RemoteStatusBadge("新内容")
                    }
                }
            }
            if (activity.isNotBlank()) {
                Spacer(Modifier.width(12.dp))
                DimText(
                    text = activity,
                    style = DimTheme.type.caption,
                    color = colors.mutedForeground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The chevron appears only on rows that can be opened.
            if (navigationEnabled) {
                Spacer(Modifier.width(8.dp))
                DimIcon(
                    icon = DimIcons.chevronRight,
                    tint = colors.mutedForeground,
                    size = 16.dp,
                )
            }
        }
    }
}

/**
 * Joins the device name (or a fallback), the online label and the session-count label with " · ".
 */
private fun RemoteProjectUi.headerSubtitle(device: RemoteDeviceUi): String {
    val computerName = "${device.name.ifBlank { "未命名机器" }} · ${connectionStatusLabel()} · ${sessionCountLabel()}"
    return computerName
}

/**
 * Built-in projects always get the fixed workspace title. Others use their name, or a fallback
 * when it is blank.
 */
private fun RemoteProjectUi.displayTitle(): String {
    return if (isBuiltinProject()) "工作区" else name.ifBlank { "未命名工作空间" }
}

private fun RemoteProjectUi.connectionStatusLabel(): String {
    return if (online) "在线" else "离线"
}

/**
 * A count of 1 uses the singular wording, and every other count, 0 included, uses the numbered
 * form.
 */
private fun RemoteProjectUi.sessionCountLabel(): String {
    return if (sessionCount == 1) "1 个会话" else "$sessionCount 个会话"
}

/**
 * Full-width tinted strip that cuts the error to two lines.
 */
@Composable
private fun ErrorBanner(text: String) {
    val colors = DimTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.destructive.copy(alpha = 0.12f))
            .padding(DimTheme.spacing.lg, DimTheme.spacing.sm)
    ) {
        DimText(text, style = DimTheme.type.caption, color = colors.destructive, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
/**
 * Each of these one-line helpers only reads or writes .value of the state object it is given.
 */
private fun remoteHomeScreenState(state: State<RemoteHomeState>) = state.value
private fun remoteProjectScreenState(state: State<RemoteHomeState>) = state.value
private fun remoteLoginButtonEnabled(state: State<Boolean>) = state.value
internal fun signedInSetField25(state: MutableState<String>, value: String) { state.value = value }
private fun signedInSetField28(state: MutableState<String>, value: String) { state.value = value }
private fun machineFilterChipSelected(state: State<Boolean>) = state.value
internal fun projectSessionSetField50(state: MutableState<String>, value: String) { state.value = value }
// True when the normalized point lies inside one of the two protected rectangles.
fun remoteLoginParticleIsProtected(x: Float, y: Float): Boolean {
    // Both ranges are inclusive. (0.5, 0.3) falls in the first rectangle and (0.95, 0.8) in the
    // second. (0.95, 0.3) is in neither, because the first rectangle stops at 0.89.
    return ( x in 0.11f..0.89f && y in 0.24f..0.52f ) || ( x in 0.04f..0.96f && y in 0.74f..0.90f )
}

/**
 * Selecting this mode id opens the goal dialog instead of setting the mode directly.
 */
internal const val GoalModeId = "goal"

// Session list of one project with the new-session input bar on top and the goal dialog.
@Composable
internal fun ProjectSessionHome(
    project: RemoteProjectUi,
    composer: NewSessionComposerUiState,
    loading: Boolean,
    connectingSessionKey: String?,
    creating: Boolean,
    onOpenSession: (String, String, String, String) -> Unit,
    supportsAttachments: Boolean,
    onCreateSession: (String, String, String, List<OutgoingAttachment>, String, (Boolean) -> Unit) -> Unit,
    onLoadNewSessionComposer: (String, String, String?) -> Unit,
    onSetNewSessionMode: (String, String, String, String?) -> Unit,
    onSetNewSessionToolPermission: (String, String, String) -> Unit,
    onSetNewSessionModel: (String, String, String, String) -> Unit,
    onSetNewSessionReasoning: (String, String, String) -> Unit,
    modifier: Modifier,
) {
    // Keyed on project.id, so switching projects starts fresh. The initial value comes from the
    // composer only when the state is created. Later composer updates reach the field when the
    // goal mode is chosen again.
    var goalObjective by rememberSaveable(project.id) { mutableStateOf(composer.goalObjective) }
    var showingGoalDialog by rememberSaveable(project.id) { mutableStateOf(false) }
    // Stays 0 until the InputBar reports its size. It is reset per project.
    var bottomOverlayHeightPx by remember(project.id) { mutableStateOf(0) }
    // Set by the InputBar while one of its menus is open. It both blocks row taps and shows the
    // touch shield.
    var composerMenuInteractionShielded by remember(project.id) { mutableStateOf(false) }

    // The list keeps its last items clear of the input bar drawn over it.
    val bottomOverlayHeight = with(LocalDensity.current) { bottomOverlayHeightPx.toDp() }
    // Typing is allowed only when the project is online, its sessions are loaded and no session is
    // being created.
    val inputEnabled = project.online && project.sessionsLoaded && !creating

    // The InputBar is removed when offline, so onSizeChanged stops reporting. Zeroing the height
    // removes the extra bottom padding it left on the list.
    LaunchedEffect(project.online) {
        if (!project.online) {
            bottomOverlayHeightPx = 0
        }
    }

    // Reloads composer settings whenever the endpoint, project or workspace root hash changes.
    LaunchedEffect(project.endpointId, project.id, project.workspaceRootHash) {
        onLoadNewSessionComposer(project.endpointId, project.id, project.workspaceRootHash)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(DimTheme.colors.background),
    ) {
        // The shield flag is passed as interactionBlocked, so rows ignore taps while a menu is
        // open.
        ProjectSessionList(
            project,
            loading,
            connectingSessionKey,
            composerMenuInteractionShielded,
            onOpenSession,
            bottomOverlayHeight,
            modifier = Modifier.fillMaxSize(),
        )

        // Blocks touches on the list while a menu of the input bar is open.
        if (composerMenuInteractionShielded) {
            // zIndex 0.5 places the shield above the list but below the input bar at 1, so the
            // open menu stays usable.
            InputBarMenuInteractionShield(
                Modifier
                    .fillMaxSize()
                    .zIndex(0.5f),
            )
        }

        // The input bar exists only for online projects. Offline ones show just the list and its
        // banner.
        if (project.online) {
            InputBar(
                onSend = { message, attachments ->
                    if (message.isNotBlank()) {
                        // Blank messages send nothing. The draft's clientMessageId goes along with
                        // the request, and the completion callback is empty.
                        onCreateSession(
                            project.endpointId,
                            project.id,
                            message,
                            attachments,
                            composer.draft.clientMessageId,
                        ) { }
                    }
                    true
                },
                settings = ChatSettingsUiState(
                    loading = composer.loading,
                    currentModeId = composer.currentModeId,
                    toolApprovalMode = composer.toolApprovalMode,
                    selectedProviderId = composer.selectedProviderId,
                    selectedModelId = composer.selectedModelId,
                    reasoningEffort = composer.reasoningEffort,
                    goalObjective = composer.goalObjective,
                    providers = composer.providers,
                ),
                enabled = inputEnabled,
                placeholder = "在此工作空间开始新会话…",
                onRefreshSettings = {
                    onLoadNewSessionComposer(project.endpointId, project.id, project.workspaceRootHash)
                },
                onStop = {},
                onModeChange = { mode ->
                    if (mode == GoalModeId) {
                        // The saved objective is reloaded from the composer before the dialog
                        // opens, so it starts from the current goal.
                        goalObjective = composer.goalObjective
                        showingGoalDialog = true
                    } else {
                        // Modes other than the goal mode are applied at once, with no objective.
                        onSetNewSessionMode(project.endpointId, project.id, mode, null)
                    }
                },
                onToolPermissionChange = { mode ->
                    onSetNewSessionToolPermission(project.endpointId, project.id, mode)
                },
                onModelChange = { providerId, modelId ->
                    onSetNewSessionModel(project.endpointId, project.id, providerId, modelId)
                },
                onReasoningChange = { _, effort ->
                    onSetNewSessionReasoning(project.endpointId, project.id, effort)
                },
                onMenuInteractionShieldChange = { composerMenuInteractionShielded = it },
                supportsAttachments = supportsAttachments,
                showSettings = true,
                showStop = false,
                draftKey = "${project.endpointId}:${project.id}",
                draft = composer.draft,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { size -> bottomOverlayHeightPx = size.height }
                    .zIndex(1f),
            )
        }
    }

    // The dialog appears only after the goal mode is picked. The mode is applied on confirm, and
    // dismissing leaves it unchanged.
    if (showingGoalDialog) {
        AlertDialog(
            onDismissRequest = { showingGoalDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val objective = goalObjective.trim()
                        if (objective.isNotBlank()) {
                            // The trimmed objective is sent, and the dialog closes only after a
                            // non-blank one is applied.
                            onSetNewSessionMode(project.endpointId, project.id, GoalModeId, objective)
                            showingGoalDialog = false
                        }
                    },
                    enabled = goalObjective.isNotBlank(),
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showingGoalDialog = false }) {
                    Text("取消")
                }
            },
            title = { Text("设置目标") },
            text = {
                OutlinedTextField(
                    value = goalObjective,
                    onValueChange = { value -> goalObjective = value },
                    label = { Text("目标") },
                )
            },
        )
    }
}

/**
 * The zone is read once, when this file's top-level values are initialized, and is reused by every
 * time label.
 */
private val sessionTimeZone: ZoneId = ZoneId.systemDefault()
/**
 * Patterns give, for example, "09:05" for today, a month-day form with time for this year, and a
 * full year form otherwise.
 */
private val sessionTimeHm = DateTimeFormatter.ofPattern("HH:mm")
private val sessionTimeMdHm = DateTimeFormatter.ofPattern("M月d日 HH:mm")
private val sessionTimeYmdHm = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")

/**
 * The status precedence is connecting, then offline, then the four live execution states (online
 * only), then archived, then the generic status label. Archived is reached only when the state is
 * none of the four live ones.
 */
private fun RemoteSessionUi.detailLabel(project: RemoteProjectUi, connecting: Boolean): String {
    val status = when {
        connecting -> "连接中"
        !project.online -> "离线"
        project.online && executionStatus == "waiting_permission" -> "等待授权"
        project.online && executionStatus == "waiting_user" -> "等待输入"
        project.online && executionStatus == "running" -> "agent 工作中"
        project.online && executionStatus == "stopping" -> "停止中"
        archived -> "已归档"
        else -> executionStatusLabel()
    }
    // A trimmed, non-blank preview is appended after " · ". A blank or null preview leaves the
    // status alone.
    return preview?.trim()?.takeIf { it.isNotBlank() }?.let { "$status · $it" } ?: status
}

/**
 * Any unknown or idle status maps to the idle label.
 */
private fun RemoteSessionUi.executionStatusLabel(): String = when (executionStatus) {
    "waiting_permission" -> "等待授权"
    "running" -> "agent 工作中"
    "stopping" -> "停止中"
    "waiting_user" -> "等待输入"
    else -> "空闲"
}

/**
 * Connecting alone is enough for the spinner. Otherwise the project must be online and the session
 * unarchived and running or stopping.
 */
private fun RemoteSessionUi.showWorkingSpinner(project: RemoteProjectUi, connecting: Boolean): Boolean =
    connecting || (project.online && !archived && (executionStatus == "running" || executionStatus == "stopping"))

/**
 * Never true while connecting, offline or archived.
 */
private fun RemoteSessionUi.requiresUserAction(project: RemoteProjectUi, connecting: Boolean): Boolean =
    !connecting && project.online && !archived && (executionStatus == "waiting_permission" || executionStatus == "waiting_user")

/**
 * An archived session or one not idle never shows the unread badge, even with unread content.
 */
private fun RemoteSessionUi.showUnreadBadge(): Boolean =
    hasUnread && !archived && executionStatus == "idle"

/**
 * Every condition must hold: not connecting, project online, session active, and both endpoint id
 * and host public key non-blank.
 */
fun remoteSessionConnectEnabled(
    project: RemoteProjectUi,
    session: RemoteSessionUi,
    connecting: Boolean,
): Boolean =
    !connecting && project.online && session.lifecycle == "active" &&
        project.endpointId.isNotBlank() && project.hostPublicKey.isNotBlank()

/**
 * Decides whether a session row can be opened. It differs from remoteSessionConnectEnabled by
 * allowing offline projects without a host key.
 */
fun remoteSessionNavigationEnabled(
    project: RemoteProjectUi,
    session: RemoteSessionUi,
    connecting: Boolean,
): Boolean {
    // A row that is connecting, or a session that is not active, can never be opened.
    if (connecting || session.lifecycle != "active") {
        return false
    }
    // All three ids are needed for the onOpenSession call, so a blank one disables navigation.
    if (project.computerId.isBlank() || project.id.isBlank() || project.endpointId.isBlank()) {
        return false
    }
    // Offline projects can still be opened; online ones need a host key to connect.
    return !project.online || project.hostPublicKey.isNotBlank()
}

@Composable
private fun EmptyRow(text: String) {
    DimText(text, DimTheme.type.body, DimTheme.colors.mutedForeground, modifier = Modifier.padding(DimTheme.spacing.lg))
}

/**
 * Centred message that fills the space, used when the route's device or project is not found.
 */
@Composable
private fun EmptyRouteMessage(text: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(DimTheme.colors.background),
        contentAlignment = Alignment.Center,
    ) {
        DimText(text, DimTheme.type.body, DimTheme.colors.mutedForeground)
    }
}

/**
 * Keeps the current id while that device is listed, otherwise takes the first online device, then
 * the first device. [A offline, B online] with a stale id gives B. An empty list gives null.
 */
fun remotePreferredDeviceId(devices: List<RemoteDeviceUi>, currentDeviceId: String?): String? = when {
    currentDeviceId != null && devices.any { it.id == currentDeviceId } -> currentDeviceId
    else -> devices.firstOrNull { it.online }?.id ?: devices.firstOrNull()?.id
}

/**
 * A project is listed once its sessions are loaded, or when it reports or holds sessions. A
 * project that is unloaded and has a zero count and no sessions stays hidden.
 */
fun RemoteProjectUi.isVisibleProjectProjection(): Boolean =
    sessionsLoaded || sessionCount > 0 || sessions.isNotEmpty()

/**
 * The online label and the session count are joined, with the singular form for exactly one
 * session.
 */
fun RemoteProjectUi.statusLabel(): String {
    val sessionText = if (sessionCount == 1) "1 个会话" else "$sessionCount 个会话"
    return "${connectionStatusLabel()} · $sessionText"
}

/**
 * Precedence is working, then waiting on the user, then unread. The unread badge can show even
 * when the project is offline.
 */
fun RemoteProjectUi.activityBadgeLabel(): String? = when {
    online && showWorkingSpinner() -> "工作中"
    online && requiresUserAction() -> userActionStatusLabel()
    showUnreadBadge() -> "新内容"
    else -> null
}

/**
 * Archived sessions are ignored, and an offline project never spins.
 */
fun RemoteProjectUi.showWorkingSpinner(): Boolean =
    online && sessions.any { !it.archived && (it.executionStatus == "running" || it.executionStatus == "stopping") }

fun RemoteProjectUi.showUnreadBadge(): Boolean =
    sessions.any { it.showUnreadBadge() }

/**
 * True only for an online project with an unarchived session awaiting permission or input.
 */
fun RemoteProjectUi.requiresUserAction(): Boolean =
    online && sessions.any { !it.archived && (it.executionStatus == "waiting_permission" || it.executionStatus == "waiting_user") }

/**
 * A permission wait outranks an input wait. The final label is a fallback the badge path does not
 * reach.
 */
private fun RemoteProjectUi.userActionStatusLabel(): String = when {
    sessions.any { !it.archived && it.executionStatus == "waiting_permission" } -> "等待授权"
    sessions.any { !it.archived && it.executionStatus == "waiting_user" } -> "等待输入"
    else -> "在线"
}

/**
 * Formats the session activity time relative to today in the captured zone. Any parse failure
 * yields an empty label through runCatching, and the row then shows no time.
 */
private fun RemoteSessionUi.activityLabel(): String {
    // activityMarker() is evaluated inside runCatching too, so an exception there also yields an
    // empty label.
    val parsed = runCatching { parseRemoteInstant(activityMarker()) }.getOrNull() ?: return ""
    val today = LocalDate.now(sessionTimeZone)
    val zoned = parsed.atZone(sessionTimeZone)
    val date = zoned.toLocalDate()
    return when {
        // Today shows only the time, such as "09:05". Yesterday adds a prefix, the same year adds
        // month and day, and older dates include the year.
        date == today -> zoned.format(sessionTimeHm)
        date == today.minusDays(1) -> "昨天 ${zoned.format(sessionTimeHm)}"
        date.year == today.year -> zoned.format(sessionTimeMdHm)
        else -> zoned.format(sessionTimeYmdHm)
    }
}

/**
 * Same formatting as the session version, but based on updatedAt. A null value returns an empty
 * label before any parsing.
 */
private fun RemoteProjectUi.activityLabel(): String {
    val updatedAt = updatedAt ?: return ""
    val parsed = runCatching { parseRemoteInstant(updatedAt) }.getOrNull() ?: return ""
    val today = LocalDate.now(sessionTimeZone)
    val zoned = parsed.atZone(sessionTimeZone)
    val date = zoned.toLocalDate()
    return when {
        date == today -> zoned.format(sessionTimeHm)
        date == today.minusDays(1) -> "昨天 ${zoned.format(sessionTimeHm)}"
        date.year == today.year -> zoned.format(sessionTimeMdHm)
        else -> zoned.format(sessionTimeYmdHm)
    }
}

/**
 * Offline notice for a project, with no action because there is no other target to switch to.
 */
@Composable
private fun OfflineProjectBanner() {
    RemoteOfflineBanner(
        title = mobileString("remote.offlineBannerTitle"),
        detail = mobileString("remote.offlineProjectDescription"),
        actionTitle = null,
        onAction = null,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
    )
}

/**
 * Shown when no device can be resolved. It reuses the plain padded row text.
 */
@Composable
private fun EmptyDeviceProjects(modifier: Modifier) {
    Box(modifier) { EmptyRow("电脑不存在") }
}

// Only projects with sessions are listed, so a computer without them shows the empty-session text.
@Composable
private fun EmptyProjects(modifier: Modifier) {
    Column(modifier.padding(DimTheme.spacing.lg), verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.xs)) {
        DimText(mobileString("remote.emptySessionTitle"), DimTheme.type.label, DimTheme.colors.foreground)
        DimText(mobileString("remote.emptySessionDescription"), DimTheme.type.caption, DimTheme.colors.mutedForeground)
    }
}

/**
 * Centred spinner with extra padding, shown as the only list item during a first load.
 */
@Composable
private fun SessionListLoading() {
    Box(Modifier.fillMaxWidth().padding(DimTheme.spacing.xl), contentAlignment = Alignment.Center) { DimSpinner() }
}

// Sessions not loaded and no load running yet: keeps the space until the load starts.
@Composable
private fun SessionListPlaceholder() {
    Spacer(Modifier.fillMaxWidth().height(72.dp))
}

/**
 * Loaded-but-empty sessions reuse the same empty text as a computer without listed projects.
 */
@Composable
private fun SessionListEmpty() {
    EmptyProjects(Modifier.fillMaxWidth())
}
