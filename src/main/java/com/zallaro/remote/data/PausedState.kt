package com.zallaro.remote.data

/**
 * Replaces the incoming state with just pausedReason and resumeExpiryAt = expiry.
 */
internal class PausedState(private val reason: String, private val expiry: Long) : kotlin.jvm.internal.Lambda<ImageRepresentationState>(1), Function1<ImageRepresentationState, ImageRepresentationState> {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState =
        ImageRepresentationState(pausedReason = reason, resumeExpiryAt = expiry)
}
