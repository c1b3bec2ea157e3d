/*
 * Copies the presentation state with previewTracking set to false and leaves every other field as
 * it was.
 */
package com.zallaro.remote.data

internal object PresentationReset : kotlin.jvm.internal.Lambda<ImagePresentationState>(1), Function1<ImagePresentationState, ImagePresentationState> {
    override fun invoke(it: ImagePresentationState): ImagePresentationState =
        it.copy(previewTracking = false)
}
