package com.zallaro.remote.ui.components.chat

import android.content.Context
import com.zallaro.remote.data.ImageRepresentation
import com.zallaro.remote.data.ImageTransferCoordinator
import com.zallaro.remote.data.ImageTransferSource
import com.zallaro.remote.data.ReadyImageRepresentation
import com.zallaro.remote.ui.components.DimSnackbarVariant
import com.zallaro.remote.ui.components.DimToastState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares the ready original image as a file on the IO dispatcher and opens it externally.
 * The ready pin on the original is released once the file is prepared or preparation fails.
 */
internal suspend fun openSharedImage(
    imageTransferCoordinator: ImageTransferCoordinator,
    transferSource: ImageTransferSource,
    toast: DimToastState,
    context: Context,
    originalImage: ReadyImageRepresentation,
) {
    var shouldReleasePin = true
    try {
        val sharedFile = withContext(Dispatchers.IO) {
            // A failure in prepareImageShareFile becomes null, so it releases the pin and shows a toast rather
            // than propagating.
            runCatching {
                prepareImageShareFile(context, originalImage.file, originalImage.mediaType)
            }
        }.getOrNull()
        // The prepared file no longer needs the pin, so it is released before opening externally.
        imageTransferCoordinator.releaseReadyPin(transferSource, ImageRepresentation.Original)
        shouldReleasePin = false
        if (sharedFile == null) {
            toast.show(message = "无法打开图片", variant = DimSnackbarVariant.Destructive)
            return
        }
        if (!openFileExternally(context, sharedFile, originalImage.mediaType)) {
            toast.show(message = "无法打开图片", variant = DimSnackbarVariant.Destructive)
        }
    } finally {
        if (shouldReleasePin) {
            imageTransferCoordinator.releaseReadyPin(transferSource, ImageRepresentation.Original)
        }
    }
}
