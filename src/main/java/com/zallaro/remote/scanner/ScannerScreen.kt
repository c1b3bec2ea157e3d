/*
 * Shows a full-screen QR scanner: the outer composable forces a dark theme, and ScannerContent
 * tracks camera permission and shows either a live camera preview with an animated viewfinder
 * overlay or a permission prompt. Each non-null scanned value is passed to onQrScanned. Three
 * remembered flags hold the permission state. The permission-request callback updates them, and
 * every ON_RESUME checks them again, so a grant made in system settings shows the camera when the
 * user returns. The view model supplies scannedQr and error as flows. It is told to reset scanning
 * once on entry and to start the camera once a PreviewView exists.
 */
package com.zallaro.remote.scanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

@Composable
fun ScannerScreen(
    onQrScanned: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ScannerViewModel = viewModel()
) {
    // The dark theme is forced on whatever the system setting is, so the overlay colours always
    // sit on a dark camera backdrop.
    DimTheme(darkTheme = true) {
        ScannerContent(
            onQrScanned = onQrScanned,
            onBack = onBack,
            viewModel = viewModel,
            modifier = modifier.fillMaxSize()
        )
    }
}

@Composable
private fun ScannerContent(
    onQrScanned: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: ScannerViewModel,
    modifier: Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val colors = DimTheme.colors
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a scan
    // result is not delivered while the screen is in the background.
    val scannedQr by viewModel.scannedQr.collectAsStateWithLifecycle()
    val errorString by viewModel.error.collectAsStateWithLifecycle()

    // Read once when this composable enters composition; after that, only the launcher callback
    // and the resume observer below change it.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    var permissionDenied by remember { mutableStateOf(false) }
    var permissionPermanentlyDenied by remember { mutableStateOf(false) }
    // Unwraps ContextWrapper layers to reach the hosting Activity; if there is none, the result is
    // null and permissionPermanentlyDenied stays false after every denial.
    val activity = remember(context) { context.findActivity() }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCameraPermission = granted
        permissionDenied = !granted
        // When the user refuses and the system says no rationale should be shown, another request
        // would not open a dialog, so the prompt switches to opening app settings. Example:
        // granted=false, activity present, rationale false gives true; granted=false with
        // rationale true gives false.
        permissionPermanentlyDenied =
            !granted &&
            activity != null &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.CAMERA
                )
    }

    DisposableEffect(lifecycleOwner, context) {
        // Re-checks the permission on each resume, for example after returning from the settings
        // page, because no launcher result arrives for a grant made there.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                hasCameraPermission = granted
                // Denial flags are cleared only on a grant; if permission is still missing, the
                // previous denied or permanently-denied wording stays.
                if (granted) {
                    permissionDenied = false
                    permissionPermanentlyDenied = false
                }
            }
        }
        // A LifecycleRegistry replays events up to its current state when an observer is added, so
        // an already-resumed screen gets an immediate ON_RESUME check.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on Unit, so this runs once for as long as the screen stays in composition: scanning is
    // reset first, and the system dialog is requested only if permission was missing at entry.
    LaunchedEffect(Unit) {
        viewModel.resetScanning()
        if (!hasCameraPermission) {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // Re-runs only when scannedQr changes to a different value; null is skipped, and the same
    // value emitted again does not call onQrScanned twice.
    LaunchedEffect(scannedQr) {
        scannedQr?.let { onQrScanned(it) }
    }

    Box(
        modifier = modifier.background(color = colors.background)
    ) {
        if (hasCameraPermission) {
            // Remembered inside the permission branch, so losing permission discards this view,
            // and a later grant creates a new one that the effect below starts again.
            val previewView = remember { PreviewView(context) }
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxSize()
            )

            // Keyed on the view and the lifecycle owner, so the camera is started once per
            // PreviewView instance, not on every recomposition.
            LaunchedEffect(previewView, lifecycleOwner) {
                viewModel.startCamera(previewView, lifecycleOwner)
            }

            ScannerOverlay(onBack = onBack)
        } else {
            PermissionRequest(
                onBack = onBack,
                denied = permissionDenied,
                permanentlyDenied = permissionPermanentlyDenied,
                onRequest = {
                    if (permissionPermanentlyDenied) {
                        // Opens this app's details page in system settings, built from a package
                        // URI, as the only route left once requests no longer show a dialog.
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                data = Uri.fromParts("package", context.packageName, null)
                            }
                        )
                    } else {
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
            )
        }

        // Error snackbar
        if (errorString != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(DimTheme.spacing.md)
            ) {
                // errorString is a delegated property, so Kotlin cannot smart-cast it after the
                // null check; the elvis operator only satisfies the type.
                DimSnackbar(
                    message = errorString ?: "",
                    variant = DimSnackbarVariant.Destructive
                )
            }
        }
    }
}

// region Overlay

@Composable
private fun ScannerOverlay(onBack: () -> Unit) {
    val colors = DimTheme.colors

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Box below is weighted 1f, so it fills whatever height is left between the top bar
        // and the hint text, and the square viewfinder is centred in it.
        TopNavBar(onBack = onBack)

        // 取景框
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = DimTheme.spacing.xl3),
            contentAlignment = Alignment.Center
        ) {
            Viewfinder(Modifier.fillMaxWidth())
        }

        DimText(
            text = "把摄像头对准电脑端配对二维码",
            style = DimTheme.type.caption,
            color = colors.mutedForeground,
            modifier = Modifier
                .navigationBarsPadding()
                .padding(horizontal = DimTheme.spacing.xl, vertical = DimTheme.spacing.xl2)
        )
    }
}

@Composable
private fun TopNavBar(onBack: () -> Unit) {
    val colors = DimTheme.colors

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = DimTheme.spacing.sm, vertical = DimTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        DimIconButton(
            icon = DimIcons.arrowLeft,
            onClick = onBack,
            contentDescription = "返回"
        )
        Spacer(modifier = Modifier.width(DimTheme.spacing.xs))
        DimText(
            text = "扫码添加电脑",
            style = DimTheme.type.title,
            color = colors.foreground
        )
    }
}

@Composable
private fun Viewfinder(modifier: Modifier = Modifier) {
    val colors = DimTheme.colors
    val infinite = rememberInfiniteTransition(label = "scan")
    // scan goes from 0 to 1 over 2200 ms and then reverses, so the scan line eases down the frame
    // and back up without end.
    val scan by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scanSweep"
    )
    val borderWidth = 3.dp
    val borderRadius = 12.dp

    Box(
        modifier = modifier
            .aspectRatio(1f)
            .drawWithContent {
                drawContent()
                // The canvas is square because of aspectRatio(1f). Example: width 300 px gives
                // padX 30, rectW 240, rectH 240, so sweepY runs from 30 to 270 as scan goes from 0
                // to 1.
                val padX = size.width * 0.10f
                val rectW = size.width - padX * 2
                val rectH = size.height - padX * 2
                val top = padX
                val sweepTop = top
                val sweepY = sweepTop + rectH * scan

                // 扫描光带（带状渐变，两端透明）
                val sweepHeight = 28.dp.toPx()
                // The band reaches sweepHeight above and below the line. It fades from transparent
                // to 0.18 alpha at the line and back to transparent, so it has no hard edges.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            colors.primary.copy(alpha = 0f),
                            colors.primary.copy(alpha = 0.18f),
                            colors.primary.copy(alpha = 0f)
                        ),
                        startY = sweepY - sweepHeight,
                        endY = sweepY + sweepHeight
                    ),
                    topLeft = Offset(padX, sweepY - sweepHeight),
                    size = androidx.compose.ui.geometry.Size(rectW, sweepHeight * 2)
                )
                // 扫描线
                drawLine(
                    color = colors.primary,
                    start = Offset(padX, sweepY),
                    end = Offset(padX + rectW, sweepY),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round
                )

                // 四角支架
                val w = borderWidth.toPx()
                val r = borderRadius.toPx()
                // Half the stroke width is inset so the stroke's outer edge lands on the canvas
                // edge and is not clipped.
                val inset = w / 2f
                val right = size.width - inset
                val bottom = size.height - inset
                val corner = r * 1f
                // Each bracket arm runs length beyond its rounded corner. Example: at 2x density,
                // r is 24 px; on a 300 px side, length is 48. The top-left bracket then runs from
                // (3, 75) up to (3, 27), arcs to (27, 3), and goes on to (75, 3).
                val length = minOf(size.width, size.height) * 0.16f
                val dash = Stroke(width = w, cap = StrokeCap.Round)

                // 左上
                drawPath(
                    cornerPath(inset, inset, r, 180f, Offset(inset, inset + length + corner), Offset(inset + length + corner, inset)),
                    colors.primary,
                    style = dash
                )
                // 右上
                drawPath(
                    cornerPath(right - r * 2, inset, r, 270f, Offset(right - corner - length, inset), Offset(right, inset + length + corner)),
                    colors.primary,
                    style = dash
                )
                // 右下
                drawPath(
                    cornerPath(right - r * 2, bottom - r * 2, r, 0f, Offset(right, bottom - corner - length), Offset(right - corner - length, bottom)),
                    colors.primary,
                    style = dash
                )
                // 左下
                drawPath(
                    cornerPath(inset, bottom - r * 2, r, 90f, Offset(inset + length + corner, bottom), Offset(inset, bottom - corner - length)),
                    colors.primary,
                    style = dash
                )
            }
    )
}

// endregion

// region Permission Request

@Composable
private fun PermissionRequest(
    onBack: () -> Unit,
    denied: Boolean,
    permanentlyDenied: Boolean,
    onRequest: () -> Unit
) {
    val colors = DimTheme.colors

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top nav
        TopNavBar(onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(horizontal = DimTheme.spacing.xl2),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The same onRequest callback serves both labels; ScannerContent decides whether it
            // opens settings or asks again.
            DimButton(
                text = if (permanentlyDenied) "打开系统设置" else "授予相机权限",
                onClick = onRequest,
                variant = DimButtonVariant.Primary
            )

            // permanentlyDenied is checked before denied, so a permanent refusal always shows the
            // settings wording, even when both flags are true.
            val description = when {
                permanentlyDenied ->
                    "相机权限已关闭，请在系统设置中允许 DimRemote 使用相机。"
                denied ->
                    "需要相机权限才能扫描二维码完成配对，请在系统弹窗中允许。"
                else ->
                    "需要相机权限才能扫描二维码完成配对。"
            }

            DimText(
                text = description,
                style = DimTheme.type.caption.copy(textAlign = TextAlign.Center),
                color = colors.mutedForeground,
                modifier = Modifier.padding(top = DimTheme.spacing.lg)
            )
        }
    }
}

// endregion

private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Builds one open L-shaped bracket: a move to start, a quarter arc inside the 2r-by-2r square
 * whose top-left is (left, top), then a line to end. Angles are measured clockwise from the
 * positive x-axis, so 180 goes from the left side to the top, and 0 goes from the right side to
 * the bottom.
 */
private fun cornerPath(
    left: Float,
    top: Float,
    cornerRadius: Float,
    startAngle: Float,
    start: Offset,
    end: Offset
): Path {
    return Path().apply {
        moveTo(start.x, start.y)
        val rect = androidx.compose.ui.geometry.Rect(
            offset = Offset(left, top),
            size = androidx.compose.ui.geometry.Size(cornerRadius * 2, cornerRadius * 2)
        )
        // With forceMoveTo false, arcTo first draws a straight segment from start to the arc's
        // first point, which forms the bracket's first arm; the 90-degree sweep keeps every corner
        // a quarter circle.
        arcTo(rect, startAngle, 90f, false)
        lineTo(end.x, end.y)
    }
}
