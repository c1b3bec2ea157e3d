package com.zallaro.remote.data

internal class OriginalActiveStateUpdate(
    private val currentSource: ImageTransferSource
) : (ImageRepresentationState) -> ImageRepresentationState {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState {
        // Restarts the original at zero of the source size and clears earlier failure and
        // cancellation; other fields stay.
        return it.copy(
            active = ActiveImageTransfer(
                representation = ImageRepresentation.Original,
                receivedBytes = 0L,
                totalBytes = currentSource.size,
                trusted = true
            ),
            failed = null,
            cancellation = null
        )
    }
}
