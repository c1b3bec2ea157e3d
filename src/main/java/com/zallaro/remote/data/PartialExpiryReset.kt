/*
 * Clears a representation's state entirely once its resumable partial has expired.
 */
package com.zallaro.remote.data

internal object PartialExpiryReset : (ImageRepresentationState) -> ImageRepresentationState {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState = ImageRepresentationState()
}
