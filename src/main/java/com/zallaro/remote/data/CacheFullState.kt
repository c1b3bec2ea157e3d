/*
 * Builds a non-retryable failure with a fixed message for the representation given at
 * construction. It ignores the incoming state, so every field other than failure takes its
 * default.
 */
package com.zallaro.remote.data

internal class CacheFullState(private val representation: ImageRepresentation) : kotlin.jvm.internal.Lambda<ImageRepresentationState>(1), Function1<ImageRepresentationState, ImageRepresentationState> {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState =
        ImageRepresentationState(
            failure = ImageTransferFailure(
                representation,
                retryable = false,
                message = "缓存空间不足",
            ),
        )
}
