package com.zallaro.remote.data

internal object RetryReset : (ImageRepresentationState) -> ImageRepresentationState {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState {
        // Clears failure and the paused reason only; any active transfer and expiry are kept.
        return it.copy(failure = null, pausedReason = null)
    }
}
