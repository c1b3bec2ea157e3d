/*
 * Replaces any incoming state with one that holds only a non-retryable Preview failure with a
 * fixed message, so earlier progress is not carried over.
 */
package com.zallaro.remote.data

internal object CacheFullPreviewState : kotlin.jvm.internal.Lambda<ImageRepresentationState>(1), Function1<ImageRepresentationState, ImageRepresentationState> {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState =
        ImageRepresentationState(
            failure = ImageTransferFailure(ImageRepresentation.Preview, false, "缓存空间不足"),
        )
}
