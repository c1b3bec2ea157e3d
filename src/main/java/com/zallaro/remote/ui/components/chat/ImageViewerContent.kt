/*
 * Shows a full-screen image viewer on a near-black backdrop, with a preview image and, when
 * present, the original image stacked over it. Both images share one pinch-zoom and pan transform,
 * so they stay aligned when the original takes over. The original stays fully transparent until
 * its load succeeds. Success and failure are reported through onOriginalDecoded and
 * onOriginalDecodeFailed, and the caller feeds the result back as originalDecoded and
 * presentation.failure. The spinner, close button, toast, failure status and save/share buttons
 * are layered on top in fixed positions.
 */
package com.zallaro.remote.ui.components.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zallaro.remote.data.ImagePresentationState
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimToastOverlay
import com.zallaro.remote.ui.theme.DimTheme

@Composable
internal fun ImageViewerContent(
    onDismiss: () -> Unit,
    statusBarPadding: Dp,
    presentation: ImagePresentationState,
    showCenteredLoading: Boolean,
    context: Context,
    originalDecoded: Boolean,
    onOriginalDecoded: (Boolean) -> Unit,
    onOriginalDecodeFailed: () -> Unit,
    onRetry: () -> Unit,
    originalActionsEnabled: Boolean,
    onSave: () -> Unit,
    onOpenExternal: () -> Unit,
) {
    SyncImageViewerSystemBars()
    // Remembered across recompositions and never reset in this function. Each gesture multiplies
    // it by the zoom factor with no bounds, so pinches of 2x and then 1.5x leave it at 3.
    var scale by remember { mutableFloatStateOf(1f) }
    // Accumulates raw pan deltas in pixels without scaling or clamping, so the image can be
    // dragged fully off screen.
    var offset by remember { mutableStateOf(Offset.Zero) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.97f))
            .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
        contentAlignment = Alignment.Center,
    ) {
        // Both images share one modifier, so they get identical padding, scale and translation.
        // Because of this, the original replaces the preview without a visible jump.
        val imgModifier = Modifier
            .fillMaxSize()
            .padding(vertical = statusBarPadding)
            .graphicsLayer(
                scaleX = scale,
                scaleY = scale,
                translationX = offset.x,
                translationY = offset.y,
            )
            .pointerInput(Unit) {
                // Rotation and centroid are ignored. Zoom is applied around the graphics layer's
                // default transform origin, not around the pinch point.
                detectTransformGestures { _, pan, zoom, _ ->
                    scale *= zoom
                    offset += pan
                }
            }

        // When there is no preview, nothing is drawn here and only the original, once decoded,
        // becomes visible.
        presentation.preview?.let { preview ->
            AsyncImage(
                model = imageRequest(context, preview.file),
                contentDescription = "图片预览",
                modifier = imgModifier,
                contentScale = ContentScale.Fit,
            )
        }

        // The original stays invisible over the preview until it has been decoded.
        presentation.original?.let { original ->
            AsyncImage(
                model = imageRequest(context, original.file),
                contentDescription = if (originalDecoded) "原图" else null,
                modifier = imgModifier.alpha(if (originalDecoded) 1f else 0f),
                contentScale = ContentScale.Fit,
                onSuccess = { onOriginalDecoded(true) },
                onError = { onOriginalDecodeFailed() },
            )
        }

        // The spinner is declared after both images, so it draws above them inside a translucent
        // 56dp circle.
        if (showCenteredLoading) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .background(Color.Black.copy(alpha = 0.56f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                DimSpinner()
            }
        }

        // The close button is declared after the images, so it draws on top of them. It calls the
        // same onDismiss as the backdrop tap.
        ImageViewerCloseButton(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(DimTheme.spacing.md),
            onClick = onDismiss,
        )
        DimToastOverlay(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.sm),
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(
                    start = DimTheme.spacing.xl,
                    top = DimTheme.spacing.xl,
                    end = DimTheme.spacing.xl,
                    bottom = DimTheme.spacing.md,
                ),
            verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The failure value is passed through unchanged, so how a null failure is shown is
            // decided by ViewerFailureStatus.
            ViewerFailureStatus(
                failure = presentation.failure,
                onRetry = onRetry,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(DimTheme.spacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons read the same originalActionsEnabled flag, so saving and sharing
                // are always enabled or disabled together.
                ImageViewerActionButton(
                    text = "保存到相册",
                    primary = true,
                    enabled = originalActionsEnabled,
                    onClick = onSave,
                )
                ImageViewerActionButton(
                    text = "分享",
                    primary = false,
                    enabled = originalActionsEnabled,
                    onClick = onOpenExternal,
                )
            }
        }
    }
}
