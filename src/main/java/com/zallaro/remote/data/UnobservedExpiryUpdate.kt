/*
 * Replaces a parked original's state with only the "unobserved" paused reason and the resume
 * expiry it keeps until cleanup.
 */
package com.zallaro.remote.data

internal class UnobservedExpiryUpdate(
    private val retainedExpiry: Long
) : (ImageRepresentationState) -> ImageRepresentationState {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState {
        return ImageRepresentationState(
            pausedReason = "unobserved",
            resumeExpiryAt = retainedExpiry
        )
    }
}
