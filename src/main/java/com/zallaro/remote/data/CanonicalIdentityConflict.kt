/*
 * Replaces the incoming state with a non-retryable failure fixed to the Preview representation,
 * carrying its own message. As an object, one shared instance serves every call.
 */
package com.zallaro.remote.data

internal object CanonicalIdentityConflict : kotlin.jvm.internal.Lambda<ImageRepresentationState>(1), Function1<ImageRepresentationState, ImageRepresentationState> {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState =
        ImageRepresentationState(
            failure = ImageTransferFailure(
                ImageRepresentation.Preview,
                retryable = false,
                message = "图片来源信息冲突",
            ),
        )
}
