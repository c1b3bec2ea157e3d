package com.zallaro.remote.data

internal class ProgressState(
    private val transfer: ImageTransferCoordinator.Transfer,
    private val coordinator: ImageTransferCoordinator,
) : kotlin.jvm.internal.Lambda<ImageRepresentationState>(1), Function1<ImageRepresentationState, ImageRepresentationState> {
    /**
     * Progress is the partial data's current length, or 0 when partial is null; queued stays
     * false, unlike ResumeTransferState.
     */
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState =
        ImageRepresentationState(
            active = ActiveImageTransfer(
                transfer.key.representation,
                transfer.partial?.length() ?: 0L,
                coordinator.transferTotal(transfer),
                queued = false,
            ),
            resumeExpiryAt = transfer.resumeExpiryAt,
        )
}
