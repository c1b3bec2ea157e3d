/*
 * Shows the screen for pairing this device with a computer, choosing what to show from a
 * RemoteHomeState: a spinner while loading, a sign-in message when signed out, and the pairing
 * form when signed in. The form offers a QR scanner entry that only calls onOpenScanner, plus a
 * manual code field whose text lives in saved local state. Typed codes go through submitPairCode,
 * which normalizes them and either posts a short-lived local notice or writes the normalized code
 * back and hands it to onClaimPairCode. While state.pairing is true, the scanner entry, the field
 * and the connect button are disabled. A bottom snackbar shows the state's error ahead of any
 * local notice.
 */
package com.zallaro.remote.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zallaro.remote.remote.RemoteHomeState
import com.zallaro.remote.remote.remotePairCodeFromScan
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimTextField
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimColors
import com.zallaro.remote.ui.theme.DimTheme

import kotlinx.coroutines.delay

/**
 * Only routes by state variant: Loading gets a centered spinner, SignedOut a centered sign-in
 * message, and SignedIn the pairing form; the three callbacks are passed through unchanged.
 */
@Composable
fun AddComputerScreen(
    state: RemoteHomeState,
    onBack: () -> Unit,
    onOpenScanner: () -> Unit,
    onClaimPairCode: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    DimScaffold(
        modifier = modifier,
        topBar = {
            DimTopBar(
                title = mobileString("pairing.title"),
                navigationIcon = { AddComputerBackButton(onBack) },
            )
        },
    ) {
        when (state) {
            RemoteHomeState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                DimSpinner()
            }
            is RemoteHomeState.SignedOut -> AddComputerMessage(mobileString("remote.signInRequired"))
            is RemoteHomeState.SignedIn -> ComputerPairingContent(
                state = state,
                onOpenScanner = onOpenScanner,
                onClaimPairCode = onClaimPairCode,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Owns the typed code and a transient notice; stateError defaults to state.error but is a separate
 * parameter, so a caller can pass a different error or null without changing the state.
 */
@Composable
internal fun ComputerPairingContent(
    state: RemoteHomeState.SignedIn,
    onOpenScanner: () -> Unit,
    onClaimPairCode: (String) -> Unit,
    modifier: Modifier = Modifier,
    stateError: String? = state.error,
) {
    val colors = DimTheme.colors
    // rememberSaveable keeps the typed code across configuration changes, while notice below uses
    // plain remember and is dropped when the composable is recreated.
    var pairCode by rememberSaveable { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    // Both strings are read here and captured by the callbacks below, so submitPairCode and the
    // field's semantics receive plain strings.
    val invalidCodeMessage = mobileString("pairing.invalidCode")
    val codeA11yLabel = mobileString("pairing.codeA11yLabel")

    // Keyed on notice, so each change to a new non-null message restarts the 2.4 s timer, and
    // clearing to null ends the effect. An equal string set again does not count as a change, so a
    // second identical invalid submit at 1 s still hides at 2.4 s.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(2_400)
            notice = null
        }
    }

    Box(
        modifier = modifier.background(colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // imePadding comes before verticalScroll, so the keyboard shrinks the scroll viewport. The
        // navigation bar padding and the fixed 24/20 dp padding come after it, so they belong to
        // the scrolled content and scroll with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ConnectionIllustration()
            Spacer(Modifier.height(12.dp))
            DimText(
                text = mobileString("pairing.heading"),
                style = DimTheme.type.title.copy(fontSize = 26.sp, lineHeight = 32.sp),
                color = colors.foreground,
            )
            Spacer(Modifier.height(6.dp))
            DimText(
                text = mobileString("pairing.instruction"),
                style = DimTheme.type.body.copy(fontSize = 15.sp, textAlign = TextAlign.Center),
                color = colors.mutedForeground,
            )
            Spacer(Modifier.height(24.dp))
            // The scanner entry is disabled while a claim is in flight, so a scan cannot start a
            // second pairing.
            ScannerAction(
                enabled = !state.pairing,
                onClick = onOpenScanner,
            )
            Spacer(Modifier.height(24.dp))
            PairCodeDivider()
            Spacer(Modifier.height(18.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(DimTheme.shapes.md)
                    .background(colors.surface)
                    .padding(start = 2.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onImeAction repeats the connect button's enabled check, because the keyboard's
                // Done action fires whatever the button's state is. Without the check, a blank
                // code or a second claim during pairing could be submitted.
                DimTextField(
                    value = pairCode,
                    onValueChange = { pairCode = it },
                    singleLine = true,
                    enabled = !state.pairing,
                    imeAction = ImeAction.Done,
                    onImeAction = {
                        if (pairCode.isNotBlank() && !state.pairing) {
                            submitPairCode(
                                invalidMessage = invalidCodeMessage,
                                onClaimPairCode = onClaimPairCode,
                                setNotice = { notice = it },
                                setPairCode = { pairCode = it },
                                code = pairCode,
                            )
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = true) { contentDescription = codeA11yLabel },
                    placeholder = mobileString("pairing.codePlaceholder"),
                    keyboardPassword = true,
                )
                Spacer(Modifier.width(8.dp))
                // enabled needs a non-blank code and no pairing in progress; the pairing flag is
                // passed separately so the button can show progress while it is disabled.
                PairConnectButton(
                    pairing = state.pairing,
                    enabled = pairCode.isNotBlank() && !state.pairing,
                    onClick = {
                        submitPairCode(
                            invalidMessage = invalidCodeMessage,
                            onClaimPairCode = onClaimPairCode,
                            setNotice = { notice = it },
                            setPairCode = { pairCode = it },
                            code = pairCode,
                        )
                    },
                )
            }
            // Static example caption under the input row, indented 8 dp to line up with the field
            // inside the surface.
            DimText(
                text = mobileString("pairing.example"),
                style = DimTheme.type.caption.copy(fontSize = 14.sp),
                color = colors.mutedForeground,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 10.dp),
            )
            Spacer(Modifier.height(56.dp))
            SecurityNote()
            Spacer(Modifier.height(18.dp))
        }

        (stateError ?: notice)?.let { message ->
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(DimTheme.spacing.md),
                contentAlignment = Alignment.TopStart,
            ) {
                // The variant follows stateError, not the shown message. With stateError "x" and a
                // notice both set, "x" is shown as Destructive, and the notice keeps timing out
                // underneath unseen.
                DimSnackbar(
                    message = message,
                    variant = if (stateError != null) DimSnackbarVariant.Destructive else DimSnackbarVariant.Default,
                )
            }
        }
    }
}

// Normalizes the entered code; shows a notice instead of claiming when nothing usable remains.
private fun submitPairCode(
    invalidMessage: String,
    onClaimPairCode: (String) -> Unit,
    setNotice: (String?) -> Unit,
    setPairCode: (String) -> Unit,
    code: String,
) {
    // Typed text goes through the same function that handles scanned input, and the result, not
    // the raw text, is what gets claimed; a blank result is the only rejection made here.
    val claimCode = remotePairCodeFromScan(code)
    // On rejection the field keeps the user's text so it can be corrected, and only the timed
    // notice appears.
    if (claimCode.isBlank()) {
        setNotice(invalidMessage)
        return
    }
    // The normalized code is written back before claiming, so the field shows exactly the code
    // that was sent.
    setPairCode(claimCode)
    onClaimPairCode(claimCode)
}

/**
 * Purely decorative: clearAndSetSemantics with an empty block removes it from accessibility. Every
 * position is a fraction of the canvas (68% of the parent width, 136 dp tall), so the drawing
 * scales with width; only strokes, corner radii and some offsets are fixed dp.
 */
@Composable
private fun ConnectionIllustration() {
    val colors = DimTheme.colors
    Canvas(
        modifier = Modifier
            .fillMaxWidth(fraction = 0.68f)
            .height(136.dp)
            .clearAndSetSemantics { },
    ) {
        // The width is converted to pixels once and shared by every outline and line, so all
        // strokes match.
        val stroke = 2.2.dp.toPx()
        val outline = colors.contentSecondary
        // The left outline spans 13%–31% of the width and 29%–74% of the height. On a 300 px wide
        // canvas it starts at x = 39 px and is 54 px wide.
        val laptopLeft = size.width * 0.13f
        val laptopTop = size.height * 0.29f
        drawRoundRect(
            color = outline,
            topLeft = Offset(laptopLeft, laptopTop),
            size = Size(size.width * 0.18f, size.height * 0.45f),
            cornerRadius = CornerRadius(10.dp.toPx()),
            style = Stroke(width = stroke),
        )
        // Two short lines, from 6% to 12% of the width right of the outline's left edge: one 8 dp
        // below its top, the other at 41% of the height below its top.
        drawLine(
            color = outline,
            start = Offset(laptopLeft + size.width * 0.06f, laptopTop + 8.dp.toPx()),
            end = Offset(laptopLeft + size.width * 0.12f, laptopTop + 8.dp.toPx()),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = outline,
            start = Offset(laptopLeft + size.width * 0.06f, laptopTop + size.height * 0.41f),
            end = Offset(laptopLeft + size.width * 0.12f, laptopTop + size.height * 0.41f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )

        // The right outline covers 58%–88% of the width and 27%–59% of the height. The next two
        // lines draw an 18 dp vertical stem from its bottom center and a foot spanning 28%–72% of
        // its width.
        val phoneLeft = size.width * 0.58f
        val phoneTop = size.height * 0.27f
        val phoneWidth = size.width * 0.30f
        val phoneHeight = size.height * 0.32f
        drawRoundRect(
            color = outline,
            topLeft = Offset(phoneLeft, phoneTop),
            size = Size(phoneWidth, phoneHeight),
            cornerRadius = CornerRadius(9.dp.toPx()),
            style = Stroke(width = stroke),
        )
        drawLine(
            color = outline,
            start = Offset(phoneLeft + phoneWidth / 2f, phoneTop + phoneHeight),
            end = Offset(phoneLeft + phoneWidth / 2f, phoneTop + phoneHeight + 18.dp.toPx()),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = outline,
            start = Offset(phoneLeft + phoneWidth * 0.28f, phoneTop + phoneHeight + 18.dp.toPx()),
            end = Offset(phoneLeft + phoneWidth * 0.72f, phoneTop + phoneHeight + 18.dp.toPx()),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )

        // Three primary dots at 40%, 47% and 54% of the width, at 49% of the height, sit in the
        // gap between the left outline's edge (31%) and the right one's (58%).
        listOf(0.40f, 0.47f, 0.54f).forEach { x ->
            drawCircle(
                color = colors.primary,
                radius = 3.5.dp.toPx(),
                center = Offset(size.width * x, size.height * 0.49f),
            )
        }
    }
}

/**
 * Indication is null, so pressed feedback is a background swap to surfaceAlt, shown only while
 * enabled. mergeDescendants with one label makes TalkBack read the whole row as a single button.
 */
@Composable
private fun ScannerAction(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = DimTheme.colors
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scannerA11yLabel = mobileString("pairing.scanA11yLabel")

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .clip(DimTheme.shapes.md)
            .background(if (pressed && enabled) colors.surfaceAlt else colors.surface)
            .semantics(mergeDescendants = true) { contentDescription = scannerA11yLabel }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(58.dp)
                .clip(DimTheme.shapes.md)
                .background(colors.primary.copy(alpha = 0.20f)),
            contentAlignment = Alignment.Center,
        ) {
            DimIcon(DimIcons.qrCode, tint = colors.primary, size = 34.dp)
        }
        Spacer(Modifier.width(16.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            DimText(
                text = mobileString("pairing.scanTitle"),
                style = DimTheme.type.headline.copy(fontSize = 18.sp),
                color = colors.foreground,
            )
            DimText(
                text = mobileString("pairing.scanRecommended"),
                style = DimTheme.type.caption.copy(fontSize = 14.sp),
                color = colors.mutedForeground,
            )
        }
        // When disabled, the chevron circle drops from 0.58 to 0.24 alpha and the icon to 0.45
        // alpha, the only visible sign besides the lack of press feedback.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(colors.primary.copy(alpha = if (enabled) 0.58f else 0.24f)),
            contentAlignment = Alignment.Center,
        ) {
            DimIcon(
                icon = DimIcons.chevronRight,
                tint = colors.primaryForeground.copy(alpha = if (enabled) 1f else 0.45f),
                size = 24.dp,
            )
        }
    }
}

/**
 * The pairing branch is checked first, so the button stays primary even though enabled is false
 * during a claim. With pairing = false and a blank code it falls to surfaceAlt with muted text.
 * With text entered and a press, it is primaryPressed.
 */
@Composable
private fun PairConnectButton(
    pairing: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = DimTheme.colors
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val background = when {
        pairing -> colors.primary
        enabled && pressed -> colors.primaryPressed
        enabled -> colors.primary
        else -> colors.surfaceAlt
    }
    // Content color follows the same rule: full foreground while enabled or pairing, muted only in
    // the idle disabled case.
    val content = if (enabled || pairing) colors.primaryForeground else colors.mutedForeground
    val connectingA11yValue = mobileString("pairing.connectingA11yValue")

    Row(
        modifier = Modifier
            .widthIn(min = 88.dp)
            .heightIn(min = 52.dp)
            .clip(DimTheme.shapes.full)
            .background(background)
            .semantics {
                // These semantics are set only during pairing: a polite live region announces the
                // "connecting" state, and an indeterminate progress range marks it as ongoing
                // work. When idle the node has no such properties.
                if (pairing) {
                    liveRegion = LiveRegionMode.Polite
                    stateDescription = connectingA11yValue
                    progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 16 dp spinner and its gap appear only while pairing, so the button widens, bounded
        // below by the 88 dp minimum.
        if (pairing) {
            DimSpinner(size = 16.dp, color = content)
            Spacer(Modifier.width(8.dp))
        }
        DimText(
            text = if (pairing) mobileString("pairing.connecting") else mobileString("pairing.connect"),
            style = DimTheme.type.headline,
            color = content,
            maxLines = 1,
        )
    }
}

/**
 * The two canvases each take weight 1f, so they split the width left after the padded label
 * equally and keep the label centered.
 */
@Composable
private fun PairCodeDivider() {
    val colors = DimTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each 1 dp canvas draws a single hairline along its top edge across its full width.
        Canvas(modifier = Modifier.weight(1f).height(1.dp)) {
            drawLine(
                color = colors.tertiaryForeground,
                start = Offset.Zero,
                end = Offset(size.width, 0f),
                strokeWidth = 1.dp.toPx(),
            )
        }
        DimText(
            text = mobileString("pairing.orEnterCode"),
            style = DimTheme.type.caption.copy(fontSize = 14.sp),
            color = colors.mutedForeground,
            modifier = Modifier.padding(horizontal = 14.dp),
        )
        Canvas(modifier = Modifier.weight(1f).height(1.dp)) {
            drawLine(
                color = colors.tertiaryForeground,
                start = Offset.Zero,
                end = Offset(size.width, 0f),
                strokeWidth = 1.dp.toPx(),
            )
        }
    }
}

/**
 * Lock icon and caption, centered as a unit in the parent column rather than stretched to full
 * width.
 */
@Composable
private fun SecurityNote() {
    val colors = DimTheme.colors
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DimIcon(DimIcons.lock, tint = colors.mutedForeground, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        DimText(
            text = mobileString("pairing.securityNote"),
            style = DimTheme.type.caption.copy(fontSize = 13.sp),
            color = colors.mutedForeground,
        )
    }
}

/**
 * Full-screen centered text on the background color, used for the signed-out case; navigation bar
 * padding keeps it clear of the system bar.
 */
@Composable
private fun AddComputerMessage(text: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DimTheme.colors.background)
            .navigationBarsPadding()
            .padding(DimTheme.spacing.xl),
        contentAlignment = Alignment.Center,
    ) {
        DimText(
            text = text,
            style = DimTheme.type.body.copy(textAlign = TextAlign.Center),
            color = DimTheme.colors.mutedForeground,
        )
    }
}
