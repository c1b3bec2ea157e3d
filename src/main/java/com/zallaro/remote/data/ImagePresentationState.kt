package com.zallaro.remote.data

/**
 * Presentation state of an image with a preview and an original
 * representation. The active transfer and the failure are taken from the
 * original's state first, then from the preview's.
 */
data class ImagePresentationState(
    val preview: ReadyImageRepresentation? = null,
    val original: ReadyImageRepresentation? = null,
    val previewState: ImageRepresentationState = ImageRepresentationState(),
    val originalState: ImageRepresentationState = ImageRepresentationState(),
    val previewSupported: Boolean? = null,
    val sourceVersion: String? = null,
    val sourceDigest: String? = null
) {
    /**
     * Null only when neither representation has an active transfer; when both do, the original's
     * is reported.
     */
    val active: ActiveImageTransfer?
        get() = originalState.active ?: previewState.active

    /**
     * A preview failure is reported only while the original has none.
     */
    val failure: ImageTransferFailure?
        get() = originalState.failure ?: previewState.failure
}
