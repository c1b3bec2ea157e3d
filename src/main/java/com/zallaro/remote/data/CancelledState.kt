/*
 * Builds a failure for the given representation marked retryable, unlike the cache-full and
 * conflict states. The incoming state is ignored and no other field is set.
 */
package com.zallaro.remote.data

internal class CancelledState(private val representation: ImageRepresentation) : kotlin.jvm.internal.Lambda<ImageRepresentationState>(1), Function1<ImageRepresentationState, ImageRepresentationState> {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState =
        ImageRepresentationState(
            failure = ImageTransferFailure(
                representation,
                retryable = true,
                message = "已取消",
            ),
        )
}
