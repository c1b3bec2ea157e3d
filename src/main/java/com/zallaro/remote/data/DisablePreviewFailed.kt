/*
 * Builds a non-retryable Preview failure that replaces the whole state. It differs from the other
 * preview failure objects only in its message, which mentions the Host.
 */
package com.zallaro.remote.data

internal object DisablePreviewFailed : kotlin.jvm.internal.Lambda<ImageRepresentationState>(1), Function1<ImageRepresentationState, ImageRepresentationState> {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState =
        ImageRepresentationState(
            failure = ImageTransferFailure(
                ImageRepresentation.Preview,
                retryable = false,
                message = "Host 不支持图片预览",
            ),
        )
}
