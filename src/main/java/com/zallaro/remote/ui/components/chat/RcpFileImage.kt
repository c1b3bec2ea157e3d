/*
 * Shows a remote-session chat image in one of three forms: a small thumbnail, a compact chip, or a
 * full-width timeline image. Tapping any of them opens a full-screen dialog viewer. RcpFileImage
 * turns its arguments into an ImageTransferSource and collects the coordinator's presentation
 * state for it. Disposable effects register a visible-preview consumer while the image is shown
 * and an interactive-original consumer while the viewer is open. Preview and original AsyncImages
 * are stacked, and the original stays invisible until Coil reports it decoded. The timeline aspect
 * ratio comes from display metadata, then the coordinator cache, then preview dimensions, and is
 * written back to the coordinator. The viewer's save and open actions pin the original, copy it
 * into a cache share directory on the IO dispatcher, then insert it into MediaStore or launch a
 * share chooser.
 */
package com.zallaro.remote.ui.components.chat

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color as AndroidColor
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import com.zallaro.remote.data.ImagePresentationState
import com.zallaro.remote.data.ImageRepresentation
import com.zallaro.remote.data.ImageTransferCoordinator
import com.zallaro.remote.data.ImageTransferFailure
import com.zallaro.remote.data.ImageTransferSource
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.LocalDimToastState
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 图片传输协调器；未提供时由 RcpFileImage 回退到 ImageTransferCoordinator.get(context)。 */
val LocalImageTransferCoordinator = staticCompositionLocalOf<ImageTransferCoordinator?> { null }

/** 图片自动拉取阈值（2 MB）：仅 `size < MAX` 自动拉取。 */
internal const val RCP_IMAGE_AUTO_FETCH_MAX_BYTES: Long = 2L * 1024 * 1024

/**
 * Fixed side length of the square thumbnail; its clip, background and border come from
 * chromeModifier.
 */
private val THUMBNAIL_SIZE = 42.dp
/**
 * Side length of the compact chip; the chip gets its clip, background and border directly in
 * sizeModifier.
 */
internal val COMPACT_IMAGE_CHIP_SIZE = 32.dp

/**
 * Viewer button palette: the primary pair fills the save button, with the pressed colour swapped
 * in while it is held; the secondary colour and border style the close button and non-primary
 * buttons.
 */
private val ImageViewerPrimary = Color(0xFF30D158)
private val ImageViewerPrimaryPressed = Color(0xFF28BD4E)
private val ImageViewerSecondary = Color(0xFF1C1C1E)
private val ImageViewerButtonBorder = Color.White.copy(alpha = 0.18f)
/**
 * Passed as onClickLabel on the image's click target, so accessibility services announce this
 * action for the tap that opens the viewer.
 */
internal const val IMAGE_OPEN_ORIGINAL_ACCESSIBILITY_ACTION = "查看原图"

/** 时间线图片没有任何尺寸信息时使用的兜底比例。 */
private const val INLINE_IMAGE_FALLBACK_ASPECT_RATIO = 1.6f

/** 图片缩略图/芯片：非预览类型的小图自动拉取，点击打开全屏查看器。 */
@Composable
internal fun RcpFileImage(
    sessionId: String,
    fileId: String,
    mediaType: String,
    sizeBytes: Long? = null,
    version: String? = null,
    displayWidth: Int? = null,
    displayHeight: Int? = null,
    thumbnail: Boolean = false,
    compactChip: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Context feeds the coordinator fallback, Coil requests and the save/open helpers.
    val context = LocalContext.current
    // Toast state is captured here so the viewer's coroutines can report save and open results
    // after the click handler returns.
    val toast = LocalDimToastState.current
    // Save and open work is launched in this scope, so it is cancelled when RcpFileImage leaves
    // composition.
    val scope = rememberCoroutineScope()
    val localCoordinator = LocalImageTransferCoordinator.current
    // Remembered per context and provided coordinator, so the fallback lookup runs only when one
    // of those changes.
    val coordinator = remember(context, localCoordinator) {
        localCoordinator ?: ImageTransferCoordinator.get(context)
    }
    val colors = DimTheme.colors
    val thumbShape = RoundedCornerShape(6.dp)
    // Any change to these five values makes a new identity, which resets viewerOpen,
    // originalDisplayed and timelineAspectRatio below.
    val sourceIdentity = remember(sessionId, fileId, version, mediaType, sizeBytes) {
        RcpImageSourceIdentity(sessionId, fileId, version, mediaType, sizeBytes)
    }
    // The source is rebuilt only with the identity, so the state flow, effects and consumer
    // registrations all key on one stable object.
    val source = remember(sourceIdentity, mediaType) {
        ImageTransferSource(sessionId, fileId, version, mediaType, sizeBytes)
    }
    // The flow is remembered per source, so it is requested once per image; collectAsState
    // recomposes on every emission.
    val presentation by remember(source) { coordinator.state(source) }.collectAsState()
    var viewerOpen by remember(sourceIdentity) { mutableStateOf(false) }
    // Becomes true only from a successful original decode and false on decode errors; it drives
    // the original's alpha, the labels and the viewer's action buttons.
    var originalDisplayed by remember(sourceIdentity) { mutableStateOf(false) }
    // With current and preview dimensions null, only positive display dimensions count: 1200×800
    // gives 1.5, while a missing or zero side gives null.
    val metadataAspectRatio = lockImageTimelineAspectRatio(
        current = null,
        displayWidth = displayWidth,
        displayHeight = displayHeight,
        previewWidth = null,
        previewHeight = null,
    )
    // Read again on each composition, so a ratio stored earlier for this source is used before any
    // preview has loaded.
    val cachedAspectRatio = coordinator.timelineAspectRatio(source)
    // Uses only the preview file's pixel size; for example, a 300×600 preview gives 0.5.
    val previewAspectRatio = lockImageTimelineAspectRatio(
        current = null,
        displayWidth = null,
        displayHeight = null,
        previewWidth = presentation.preview?.width,
        previewHeight = presentation.preview?.height,
    )
    // Metadata outranks the coordinator cache, which outranks the preview; the result only seeds
    // timelineAspectRatio.
    val initialAspectRatio = metadataAspectRatio ?: cachedAspectRatio ?: previewAspectRatio
    // Initialised once per identity; afterwards only the effect below and the decode callbacks
    // change it.
    var timelineAspectRatio by remember(sourceIdentity) {
        mutableStateOf(initialAspectRatio)
    }

    // Reruns when the source or either derived ratio changes, and pushes the best-known ratio into
    // the coordinator cache.
    LaunchedEffect(source, metadataAspectRatio, previewAspectRatio) {
        val cached = when {
            // A metadata ratio is stored with locked = true, and the value the coordinator returns
            // is what gets used.
            metadataAspectRatio != null -> coordinator.rememberTimelineAspectRatio(
                source = source,
                aspectRatio = metadataAspectRatio,
                locked = true,
            )
            // A preview-derived ratio is stored without the lock flag, so the coordinator's return
            // value decides whether it wins over an existing entry.
            previewAspectRatio != null -> coordinator.rememberTimelineAspectRatio(
                source = source,
                aspectRatio = previewAspectRatio,
            )
            else -> coordinator.timelineAspectRatio(source)
        }
        // metadata 比例优先于旧会话缓存；提示/预览尺寸不降级已有锁定或快照。
        if (metadataAspectRatio != null || timelineAspectRatio == null) {
            timelineAspectRatio = cached
        }
    }

    // Preview-capable types register as a preview consumer; other types rely on fetching the
    // original.
    val supportsPreview = coordinator.supportsPreview(source)
    // Keyed on source and supportsPreview, so a change in either releases the old consumer before
    // a new one is acquired; acquire and release stay paired.
    DisposableEffect(source, supportsPreview) {
        val consumer = if (supportsPreview) {
            coordinator.acquireVisiblePreviewConsumer(source)
        } else {
            null
        }
        // The returned consumer handle, not the source, is what gets released.
        onDispose { consumer?.let { coordinator.releaseVisiblePreviewConsumer(it) } }
    }
    // Non-preview types fetch the original automatically only when the size is known and under the
    // 2 MB limit; larger or unknown sizes wait for the viewer to open.
    LaunchedEffect(source, sizeBytes, supportsPreview) {
        // 仅非预览类型自动拉取原图。
        if (!supportsPreview && shouldAutoFetchRcpImage(sizeBytes)) coordinator.requestOriginal(source)
    }

    // Snaps progress to 10% steps: 47 becomes 40, and 150 becomes 100.
    val progress = presentation.active?.progressPercent?.let(::progressStep)
    val accessibilityActions = imageAccessibilityActionLabels(presentation)
    // A custom accessibility retry action exists only for retryable failures. The label lookup
    // applies the same retryable test to the same state, so requireNotNull has a value.
    val failureRetry = presentation.failure?.takeIf { it.retryable }?.let { failure ->
        CustomAccessibilityAction(
            label = requireNotNull(accessibilityActions.retry),
            action = {
                coordinator.retry(source, failure.representation)
                true
            },
        )
    }
    // The chip is announced by type and size; other forms are announced by what is shown, loading
    // progress and any failure message.
    val accessibilityLabel = if (compactChip) {
        imageChipAccessibilityLabel(mediaType, sizeBytes)
    } else {
        imageAccessibilityLabel(
            state = presentation,
            originalDecoded = originalDisplayed,
            progress = progress,
        )
    }
    // Thumbnail and chip sizes are fixed. The inline image fills the width and takes its height
    // from the first non-null of metadata, state, initial ratio and the 1.6 fallback, so a 1.5
    // ratio on a 300 dp width gives 200 dp.
    val sizeModifier = when {
        thumbnail -> Modifier.size(THUMBNAIL_SIZE)
        compactChip -> Modifier
            .size(COMPACT_IMAGE_CHIP_SIZE)
            .clip(thumbShape)
            .background(colors.surfaceAlt)
            .border(1.dp, colors.border, thumbShape)
        else -> Modifier
            .fillMaxWidth()
            .aspectRatio(
                metadataAspectRatio
                    ?: timelineAspectRatio
                    ?: initialAspectRatio
                    ?: INLINE_IMAGE_FALLBACK_ASPECT_RATIO,
            )
    }
    // Only the thumbnail gets chrome here; the chip already received the same treatment inside
    // sizeModifier.
    val chromeModifier = when {
        thumbnail -> Modifier
            .clip(thumbShape)
            .background(colors.surfaceAlt)
            .border(1.dp, colors.border, thumbShape)
        else -> Modifier
    }
    Box(
        modifier = modifier
            .then(sizeModifier)
            .then(chromeModifier)
            .semantics(mergeDescendants = false) {
                // One description covers the whole box; the inner AsyncImages pass null
                // descriptions so they are not announced separately.
                contentDescription = accessibilityLabel
                // Empty unless the failure is retryable.
                customActions = listOfNotNull(failureRetry)
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClickLabel = IMAGE_OPEN_ORIGINAL_ACCESSIBILITY_ACTION,
                onClick = { viewerOpen = true },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The preview is drawn first, so the original composed after it sits on top once visible.
        presentation.preview?.let { preview ->
            AsyncImage(
                model = imageRequest(context, preview.file),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (thumbnail || compactChip) ContentScale.Crop else ContentScale.Fit,
                onSuccess = { imageState ->
                    val drawable = imageState.result.drawable
                    val width = drawable.intrinsicWidth
                    val height = drawable.intrinsicHeight
                    if (!thumbnail && !compactChip && width > 0 && height > 0) {
                        // For the inline form only, a decoded preview supplies a ratio when
                        // neither metadata nor cache had one. previewAspectRatio still takes
                        // priority over the drawable's intrinsic size.
                        val aspectRatio = coordinator.rememberTimelineAspectRatio(
                            source = source,
                            aspectRatio = previewAspectRatio ?: width.toFloat() / height,
                        )
                        // Only fills an empty ratio, so a metadata or cached ratio is never
                        // replaced by a decoded size.
                        if (timelineAspectRatio == null) timelineAspectRatio = aspectRatio
                    }
                },
                onError = {
                    coordinator.rejectDecodedRepresentation(source, ImageRepresentation.Preview)
                },
            )
        }
        // The original stays in composition at alpha 0 until onSuccess, so Coil loads it while the
        // preview still shows through.
        presentation.original?.let { original ->
            AsyncImage(
                model = imageRequest(context, original.file),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(if (originalDisplayed) 1f else 0f),
                contentScale = if (thumbnail || compactChip) ContentScale.Crop else ContentScale.Fit,
                onSuccess = { imageState ->
                    val drawable = imageState.result.drawable
                    val width = drawable.intrinsicWidth
                    val height = drawable.intrinsicHeight
                    if (!thumbnail && !compactChip && width > 0 && height > 0) {
                        // Same ratio rule as the preview: stored in the coordinator, and only
                        // applied locally when none is set.
                        val aspectRatio = coordinator.rememberTimelineAspectRatio(
                            source = source,
                            aspectRatio = previewAspectRatio ?: width.toFloat() / height,
                        )
                        if (timelineAspectRatio == null) timelineAspectRatio = aspectRatio
                    }
                    originalDisplayed = true
                },
                onError = {
                    originalDisplayed = false
                    coordinator.rejectDecodedRepresentation(source, ImageRepresentation.Original)
                },
            )
        }
        // The placeholder appears only when no preview exists and no original has decoded.
        if (presentation.preview == null && !originalDisplayed) {
            when {
                // A spinner is shown while any transfer is active, even if a failure is also
                // present.
                presentation.active != null -> DimSpinner()
                presentation.failure != null -> {
                    // The branch already checked failure for null; requireNotNull gives a non-null
                    // local because presentation.failure cannot be smart-cast.
                    val failure = requireNotNull(presentation.failure)
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        DimIcon(
                            icon = DimIcons.image,
                            tint = colors.mutedForeground,
                            size = 18.dp,
                        )
                        // Compact forms get null text, so they show the icon only.
                        imageTimelineFailureText(
                            failure = failure,
                            compact = thumbnail || compactChip,
                        )?.let { label ->
                            DimText(
                                text = label,
                                style = DimTheme.type.caption,
                                color = colors.mutedForeground,
                            )
                        }
                    }
                }
                else -> DimIcon(
                    icon = DimIcons.image,
                    tint = colors.mutedForeground,
                    size = 18.dp,
                )
            }
        }
        // A caption pinned to the bottom edge, shown only for a cropped preview in the inline form
        // before the original decodes.
        imageTimelineVisibleText(
            state = presentation,
            originalDecoded = originalDisplayed,
            compact = thumbnail || compactChip,
        )?.let { text ->
            DimText(
                text = text,
                style = DimTheme.type.caption,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .background(Color.Black.copy(alpha = 0.58f), RoundedCornerShape(12.dp))
                    .padding(
                        horizontal = DimTheme.spacing.sm,
                        vertical = DimTheme.spacing.xs,
                    ),
            )
        }
    }

    // The viewer is composed only while open, so the interactive-original consumer is held exactly
    // as long as the dialog exists.
    if (viewerOpen) {
        DisposableEffect(source) {
            coordinator.addInteractiveOriginalConsumer(source)
            onDispose {
                coordinator.removeInteractiveOriginalConsumer(source)
            }
        }
        // The viewer shares originalDisplayed with the inline image, so a decode in either one
        // updates the other.
        ImageViewer(
            state = presentation,
            originalDecoded = originalDisplayed,
            onOriginalDecoded = { originalDisplayed = it },
            onOriginalDecodeFailed = {
                originalDisplayed = false
                coordinator.rejectDecodedRepresentation(source, ImageRepresentation.Original)
            },
            onRetry = {
                val representation = presentation.failure?.representation ?: ImageRepresentation.Original
                coordinator.retry(source, representation)
            },
            onSave = {
                presentation.original?.let { original ->
                    coordinator.acquireReadyPin(source, ImageRepresentation.Original)
                    // The ready pin is taken before the coroutine starts and released in finally,
                    // so every exit path drops it, cancellation included.
                    scope.launch {
                        try {
                            // The original is copied into the share directory first, so the
                            // gallery insert reads a file under the share name.
                            val file = withContext(Dispatchers.IO) {
                                prepareImageShareFile(context, original.file, source.mediaType)
                            }
                            val ok = withContext(Dispatchers.IO) {
                                saveImageToGallery(context, file, source.mediaType)
                            }
                            // saveImageToGallery reports failure as false instead of throwing, so
                            // this one toast covers both outcomes.
                            toast.show(if (ok) "已保存到相册" else "保存失败")
                        } catch (_: IOException) {
                            toast.show("保存失败")
                        } catch (error: IllegalArgumentException) {
                            // prepareImageShareFile's require throws this when the cached original
                            // is missing or empty; the toast shows that message.
                            toast.show("保存失败：${error.message ?: "图片文件不可用"}")
                        } finally {
                            coordinator.releaseReadyPin(source, ImageRepresentation.Original)
                        }
                    }
                }
            },
            onOpenExternal = {
                presentation.original?.let { original ->
                    coordinator.acquireReadyPin(source, ImageRepresentation.Original)
                    // Same pin-copy-release pattern as save, ending in a share chooser instead of
                    // a MediaStore insert.
                    scope.launch {
                        try {
                            val file = withContext(Dispatchers.IO) {
                                prepareImageShareFile(context, original.file, source.mediaType)
                            }
                            val ok = withContext(Dispatchers.IO) {
                                openFileExternally(context, file, source.mediaType)
                            }
                            // False means getUriForFile or startActivity threw, for example when
                            // no app can receive the image.
                            if (!ok) toast.show("打开失败：无可用的应用")
                        } catch (_: IOException) {
                            toast.show("打开失败：无法准备图片分享文件")
                        } catch (error: IllegalArgumentException) {
                            toast.show("打开失败：${error.message ?: "图片文件不可用"}")
                        } finally {
                            coordinator.releaseReadyPin(source, ImageRepresentation.Original)
                        }
                    }
                }
            },
            onDismiss = { viewerOpen = false },
        )
    }
}

/**
 * Takes the text after '/' and before ';' and uppercases it: "image/jpeg; q=1" gives "JPEG". No
 * slash or an empty subtype gives "图片", and with 2048 bytes the result is "PNG · 2.0 KB".
 */
internal fun imageChipMetadata(mediaType: String, sizeBytes: Long?): String {
    val typeLabel = mediaType.substringAfter('/', "图片")
        .substringBefore(';')
        .uppercase(Locale.ROOT)
        .ifEmpty { "图片" }
    return sizeBytes?.let { "$typeLabel · ${imageChipSize(it)}" } ?: typeLabel
}

/**
 * The metadata string gets a leading "图片，" for screen readers.
 */
internal fun imageChipAccessibilityLabel(mediaType: String, sizeBytes: Long?): String {
    return "图片，${imageChipMetadata(mediaType, sizeBytes)}"
}

/**
 * Binary units with one decimal place, formatted in the default locale: 512 gives "512 B", 1536
 * gives "1.5 KB" and 3145728 gives "3.0 MB".
 */
private fun imageChipSize(bytes: Long): String {
    return when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f".format(bytes / 1024.0) + " KB"
        else -> "%.1f".format(bytes / (1024.0 * 1024.0)) + " MB"
    }
}

/**
 * Precedence is positive display dimensions, then the current value, then positive preview
 * dimensions. A locked current ratio is therefore replaced only by real display metadata, never by
 * a preview.
 */
internal fun lockImageTimelineAspectRatio(
    current: Float?,
    displayWidth: Int?,
    displayHeight: Int?,
    previewWidth: Int?,
    previewHeight: Int?,
): Float? = when {
    displayWidth != null && displayHeight != null && displayWidth > 0 && displayHeight > 0 ->
        displayWidth.toFloat() / displayHeight.toFloat()
    current != null -> current
    previewWidth != null && previewHeight != null && previewWidth > 0 && previewHeight > 0 ->
        previewWidth.toFloat() / previewHeight.toFloat()
    else -> null
}

/** 仅在已知大小且 0 ≤ size < RCP_IMAGE_AUTO_FETCH_MAX_BYTES 时自动拉取。 */
internal fun shouldAutoFetchRcpImage(sizeBytes: Long?): Boolean =
    sizeBytes != null && sizeBytes >= 0 && sizeBytes < RCP_IMAGE_AUTO_FETCH_MAX_BYTES

/**
 * Returns a caption only for the inline form before the original decodes, and only when the
 * preview is cropped.
 */
internal fun imageTimelineVisibleText(
    state: ImagePresentationState,
    originalDecoded: Boolean,
    compact: Boolean,
): String? {
    if (compact || originalDecoded) return null
    val preview = state.preview ?: return null
    return "长图预览".takeIf { preview.cropped }
}

/**
 * Compact forms get no text; retryable failures ask for a tap; other messages are shown unless,
 * once trimmed, they equal one of the two tap-to-view phrases.
 */
internal fun imageTimelineFailureText(failure: ImageTransferFailure, compact: Boolean): String? {
    if (compact) return null
    if (failure.retryable) return "点按重试"
    return failure.message.takeUnless { it.trim() in setOf("点按查看原图", "点击查看原图") }
}

/**
 * A full-screen dialog that shows only the original, with failure status at the top and save/open
 * buttons at the bottom. Decode results go back through onOriginalDecoded, and
 * onOriginalDecodeFailed runs after a decode error.
 */
@Composable
private fun ImageViewer(
    state: ImagePresentationState,
    originalDecoded: Boolean,
    onOriginalDecoded: (Boolean) -> Unit,
    onOriginalDecodeFailed: () -> Unit,
    onRetry: () -> Unit,
    onSave: () -> Unit,
    onOpenExternal: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Top inset used to push the top-row controls below the status bar, since the dialog draws
    // behind the system bars.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Save and open stay disabled until the original has actually decoded, not merely downloaded.
    val originalActionsEnabled = canUseOriginalActions(state, originalDecoded)
    // The spinner shows before decode when there is no failure and either a transfer is active, an
    // original file is still decoding, or no preview exists either.
    val showCenteredLoading = !originalDecoded && state.failure == null &&
        (state.active != null || state.original != null || state.preview == null)
    // Platform default width and decor fitting are turned off so the dialog content can span the
    // screen; SyncImageViewerSystemBars then resizes the window itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        DimTheme(true) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .semantics { contentDescription = "图片查看器" },
            ) {
                // Runs its window changes as an effect tied to this dialog view, and reverts the
                // host window when the viewer closes.
                SyncImageViewerSystemBars()
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    val original = state.original
                    if (original != null) {
                        val imageVisible = originalDecoded
                        // onState reports every decode: success marks the original decoded; an
                        // error clears the flag and then asks the coordinator to reject the
                        // representation.
                        AsyncImage(
                            model = imageRequest(context, original.file),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .alpha(if (imageVisible) 1f else 0f),
                            contentScale = ContentScale.Fit,
                            onState = { imageState ->
                                when (imageState) {
                                    is AsyncImagePainter.State.Success -> onOriginalDecoded(true)
                                    is AsyncImagePainter.State.Error -> {
                                        onOriginalDecoded(false)
                                        onOriginalDecodeFailed()
                                    }
                                    else -> Unit
                                }
                            },
                        )
                    }
                    // Layered above the transparent original, so the spinner stays visible while
                    // it decodes.
                    if (showCenteredLoading) DimSpinner()
                }

                DimIcon(
                    icon = DimIcons.image,
                    tint = Color.White.copy(alpha = 0.72f),
                    size = 18.dp,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = DimTheme.spacing.xl2, top = statusBarTop + DimTheme.spacing.lg)
                        .semantics { contentDescription = "图片" },
                )

                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = statusBarTop + DimTheme.spacing.lg),
                ) {
                    // Renders nothing when there is no failure.
                    ViewerFailureStatus(
                        failure = state.failure,
                        onRetry = onRetry,
                    )
                }

                ImageViewerCloseButton(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(end = DimTheme.spacing.xl2, top = statusBarTop + DimTheme.spacing.md),
                    onClick = onDismiss,
                )

                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = DimTheme.spacing.xl2)
                        .padding(bottom = DimTheme.spacing.lg)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.md),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DimTheme.spacing.md),
                    ) {
                        // Both buttons share one enabled flag, so neither acts on an original that
                        // has not decoded.
                        ImageViewerActionButton(
                            text = "保存",
                            primary = true,
                            enabled = originalActionsEnabled,
                            onClick = onSave,
                        )
                        ImageViewerActionButton(
                            text = "用其他应用打开",
                            primary = false,
                            enabled = originalActionsEnabled,
                            onClick = onOpenExternal,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the failure message in white, plus a retry button only for retryable failures.
 */
@Composable
internal fun ViewerFailureStatus(
    failure: ImageTransferFailure?,
    onRetry: () -> Unit,
) {
    if (failure == null) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(DimTheme.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DimText(failure.message, style = DimTheme.type.caption, color = Color.White)
        if (failure.retryable) ImageViewerActionButton("重试", primary = false, onClick = onRetry)
    }
}

/**
 * Crossfade is off, so the original replaces the preview without a transition.
 */
internal fun imageRequest(context: Context, file: File): ImageRequest =
    ImageRequest.Builder(context).data(file).crossfade(false).build()

/** 把进度百分比限制在 0..100 并按 10% 取整。 */
internal fun progressStep(percent: Int): Int = percent.coerceIn(0, 100) / 10 * 10

/**
 * Requires both a decoded flag and a present original file.
 */
internal fun canUseOriginalActions(state: ImagePresentationState, originalDecoded: Boolean): Boolean =
    originalDecoded && state.original != null

/**
 * Any representation other than Original is labelled as a preview.
 */
internal fun representationLabel(representation: ImageRepresentation): String =
    if (representation == ImageRepresentation.Original) "原图" else "预览"

/**
 * The retry label names the failed representation, for example "重试原图"; it is null when the failure
 * is missing or not retryable.
 */
internal fun imageAccessibilityActionLabels(state: ImagePresentationState): ImageAccessibilityActionLabels {
    val retry = state.failure
        ?.takeIf { it.retryable }
        ?.let { "重试" + representationLabel(it.representation) }
    return ImageAccessibilityActionLabels(retry)
}

/**
 * Joins the shown form, loading text and failure message with "，". A cropped preview with an
 * active Original transfer at step 40 gives "长图预览，原图加载 40%".
 */
internal fun imageAccessibilityLabel(
    state: ImagePresentationState,
    originalDecoded: Boolean,
    progress: Int?,
): String {
    val preview = state.preview
    val representation = when {
        originalDecoded -> "原图"
        preview != null -> if (preview.cropped) "长图预览" else "预览"
        else -> "图片"
    }
    val loading = state.active?.let { active ->
        representationLabel(active.representation) + "加载 " + (progress ?: 0) + "%"
    }
    return listOfNotNull(representation, loading, state.failure?.message).joinToString("，")
}

/**
 * A 48 dp circular close button that shrinks to 0.88 scale while pressed and shows no ripple.
 */
@Composable
internal fun ImageViewerCloseButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.88f else 1f,
        label = "image-viewer-close-press",
    )
    Box(
        modifier
            .size(48.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(CircleShape)
            .background(ImageViewerSecondary)
            .border(1.dp, ImageViewerButtonBorder, CircleShape)
            .semantics { contentDescription = "关闭图片查看器" }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        DimIcon(
            icon = DimIcons.x,
            size = 18.dp,
            tint = Color.White,
        )
    }
}

/**
 * A pill button. A disabled button is dimmed to 0.42 alpha, ignores clicks and does not scale on
 * press.
 */
@Composable
internal fun ImageViewerActionButton(
    text: String,
    primary: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (enabled && pressed) 0.96f else 1f,
        label = "image-viewer-action-press",
    )
    // Only the primary button changes colour on press; secondary buttons rely on the scale
    // animation.
    val background = when {
        primary && pressed -> ImageViewerPrimaryPressed
        primary -> ImageViewerPrimary
        else -> ImageViewerSecondary
    }
    Box(
        Modifier
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .alpha(if (enabled) 1f else 0.42f)
            .heightIn(min = 52.dp)
            .clip(CircleShape)
            .background(background)
            .then(if (primary) Modifier else Modifier.border(1.dp, ImageViewerButtonBorder, CircleShape))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        DimText(text, style = DimTheme.type.headline, color = Color.White)
    }
}

/**
 * Makes the dialog window cover the full screen, including the display cutout, with transparent
 * dark-content system bars. It also blacks out the host activity behind it and restores the host's
 * foreground and bar appearance on dispose.
 */
@Composable
internal fun SyncImageViewerSystemBars() {
    val view = LocalView.current
    DisposableEffect(view) {
        // The Compose dialog's view parent exposes its window; outside a dialog this is null and
        // only the host-window changes apply.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        val activity = view.context.findActivity()
        val hostWindow = activity?.window
        // Saved before any change so onDispose can restore the light-bar bits exactly.
        val previousAppearance = hostWindow?.insetsController?.systemBarsAppearance
        val decor = hostWindow?.decorView
        val previousForeground = decor?.foreground
        // Limits appearance changes to the light status and navigation bar bits, leaving other
        // appearance flags alone.
        val lightBarsMask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        var expandToCutout: Runnable? = null

        if (dialogWindow != null) {
            val appWindowSize = hostWindow?.windowManager?.currentWindowMetrics?.bounds
                ?: dialogWindow.windowManager.currentWindowMetrics.bounds
            val maximumWindowSize = hostWindow?.windowManager?.maximumWindowMetrics?.bounds
                ?: dialogWindow.windowManager.maximumWindowMetrics.bounds
            val attachedHostSize = hostWindow?.decorView?.rootView
            // Takes the largest width among the current app bounds, the maximum bounds and the
            // host root view, so the dialog is never sized smaller than any of them.
            val fullScreenWidth = maxOf(
                appWindowSize.width(),
                maximumWindowSize.width(),
                attachedHostSize?.width ?: 0,
            )
            val fullScreenHeight = maxOf(
                appWindowSize.height(),
                maximumWindowSize.height(),
                attachedHostSize?.height ?: 0,
            )
            // Together with the flags below, lets the dialog lay out under the system bars and
            // outside screen limits, with no dimming of the host.
            WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            dialogWindow.addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            )
            // Sizes the window to the computed full-screen bounds anchored at the top-left, allows
            // drawing into the cutout, and fits no inset types.
            val expand = Runnable {
                dialogWindow.attributes = dialogWindow.attributes.apply {
                    width = fullScreenWidth
                    height = fullScreenHeight
                    gravity = Gravity.START or Gravity.TOP
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    setFitInsetsTypes(0)
                }
                dialogWindow.setLayout(fullScreenWidth, fullScreenHeight)
            }
            // Kept so onDispose can remove the posted copy if it has not run yet.
            expandToCutout = expand
            // Applied now and once more after the dialog decor view's next message-queue pass.
            expand.run()
            dialogWindow.decorView.post(expand)
            // A black decor background and transparent bars, with contrast enforcement off, let
            // the black viewer show under the system bars.
            dialogWindow.decorView.setBackgroundColor(AndroidColor.BLACK)
            dialogWindow.statusBarColor = AndroidColor.TRANSPARENT
            dialogWindow.navigationBarColor = AndroidColor.TRANSPARENT
            dialogWindow.isStatusBarContrastEnforced = false
            dialogWindow.isNavigationBarContrastEnforced = false
            // Clearing the light-appearance flags gives light bar icons over the black background.
            WindowCompat.getInsetsController(dialogWindow, dialogWindow.decorView).apply {
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
        // The host's light-bar bits are cleared as well, so its bars match the viewer while it is
        // open.
        hostWindow?.insetsController?.setSystemBarsAppearance(0, lightBarsMask)
        // A black foreground on the host decor hides the host content around the dialog.
        decor?.foreground = ColorDrawable(AndroidColor.BLACK)

        // Restores the host foreground and, when an appearance was saved, the light-bar bits; the
        // dialog window's own settings are left as they are.
        onDispose {
            expandToCutout?.let { dialogWindow?.decorView?.removeCallbacks(it) }
            decor?.foreground = previousForeground
            if (previousAppearance != null) {
                hostWindow?.insetsController?.setSystemBarsAppearance(previousAppearance, lightBarsMask)
            }
        }
    }
}

/**
 * Walks ContextWrapper base contexts until an Activity is found; it returns null if the chain ends
 * without one.
 */
private fun Context.findActivity(): Activity? {
    var context = this
    while (context !is Activity && context is ContextWrapper) context = context.baseContext
    return context as? Activity
}

/**
 * Blocking IO that must run off the main thread. The source must be a non-empty file, and the copy
 * is named after the source plus an extension from the media type, so "abc" with "image/jpeg"
 * becomes "rcp-share/abc.jpg", overwriting any earlier copy.
 */
@Throws(IOException::class)
internal fun prepareImageShareFile(context: Context, source: File, mediaType: String): File {
    require(source.isFile && source.length() > 0) { "Image cache file is missing or empty" }
    val shareDir = File(context.cacheDir, "rcp-share").apply { if (!mkdirs() && !isDirectory) error("Unable to create image share directory") }
    val extension = extFor(mediaType)
    return File(shareDir, "${source.name}.$extension").also { source.copyTo(it, overwrite = true) }
}

/** 把缓存图片交给系统分享选择器，由用户选择用哪个应用打开。 */
internal fun openFileExternally(context: Context, file: File, mediaType: String): Boolean {
    // Any exception, such as a path outside the FileProvider roots or no activity to handle the
    // intent, becomes false.
    return runCatching {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            // A blank media type falls back to a generic image type.
            type = mediaType.ifBlank { "image/*" }
            putExtra(Intent.EXTRA_STREAM, uri)
            // The URI is also set as ClipData alongside the read-grant flag, so the receiving app
            // gets read permission.
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(send, "用其他应用打开").apply {
                clipData = send.clipData
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
        )
    }.isSuccess
}

/** 把缓存图片写入系统相册（MediaStore Images），返回是否成功。 */
private fun saveImageToGallery(context: Context, file: File, mediaType: String): Boolean {
    // Any exception from the resolver calls ends as false; the early returns inside exit
    // saveImageToGallery directly.
    return runCatching {
        // Despite the name, this holds a MIME type; a blank type becomes "image/png" for both the
        // row's MIME type and its extension.
        val ext = mediaType.ifBlank { "image/png" }
        val cr = context.contentResolver
        val values = ContentValues().apply {
            // A millisecond timestamp keeps display names distinct between saves, and the
            // extension comes from extFor.
            put(MediaStore.Images.Media.DISPLAY_NAME, "DimRemote_${System.currentTimeMillis()}.${extFor(ext)}")
            put(MediaStore.Images.Media.MIME_TYPE, ext)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/DimRemote")
            // The row is inserted as pending, so other apps cannot see it until the bytes are
            // written and the flag is cleared.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // A null insert result means no row was created, so there is nothing to clean up.
        val uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        // Without an output stream, or when the copy fails, the pending row is deleted so no
        // hidden, half-written entry is left behind.
        try {
            cr.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: run {
                cr.delete(uri, null, null); return false
            }
        } catch (e: Exception) {
            cr.delete(uri, null, null); throw e
        }
        // Clearing the pending flag publishes the image; the update's row count is not checked, so
        // the function returns true once the copy completes.
        val published = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
        cr.update(uri, published, null, null)
        true
    }.getOrDefault(false)
}

/**
 * Case-insensitive mapping from MIME type to file extension; jpg and heif aliases map to the same
 * extension, and unknown types get "png".
 */
private fun extFor(mime: String): String = when (mime.lowercase(Locale.ROOT)) {
    "image/png" -> "png"
    "image/jpeg", "image/jpg" -> "jpg"
    "image/webp" -> "webp"
    "image/gif" -> "gif"
    "image/heic", "image/heif" -> "heic"
    else -> "png"
}
