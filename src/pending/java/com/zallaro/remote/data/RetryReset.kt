package com.zallaro.remote.data

internal object RetryReset : (ImageRepresentationState) -> ImageRepresentationState {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState {
        // Clears failure and cancellation only; any active transfer and expiry are kept.
        return it.copy(failed = null, cancellation = null)
    }
}
