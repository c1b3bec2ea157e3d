package com.zallaro.remote.data

internal class OriginalActiveStateUpdate(
    private val currentSource: ImageTransferSource
) : (ImageRepresentationState) -> ImageRepresentationState {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState {
        // Restarts the original at zero of the source size and clears earlier failure and
        // paused reason; other fields stay.
        return it.copy(
            active = ActiveImageTransfer(
                representation = ImageRepresentation.Original,
                bytesPersisted = 0L,
                total = currentSource.size,
                queued = true
            ),
            failure = null,
            pausedReason = null
        )
    }
}
