package com.zallaro.remote.data

/**
 * Active state with queued set, reporting existingPartialBytes as progress before new bytes
 * arrive; the total comes from the coordinator and the expiry from the transfer.
 */
internal class ResumeTransferState(
    private val representation: ImageRepresentation,
    private val existingPartialBytes: Long,
    private val coordinator: ImageTransferCoordinator,
    private val transfer: ImageTransferCoordinator.Transfer,
) : kotlin.jvm.internal.Lambda<ImageRepresentationState>(1), Function1<ImageRepresentationState, ImageRepresentationState> {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState =
        ImageRepresentationState(
            active = ActiveImageTransfer(
                representation,
                existingPartialBytes,
                coordinator.transferTotal(transfer),
                queued = true,
            ),
            resumeExpiryAt = transfer.resumeExpiryAt,
        )
}
