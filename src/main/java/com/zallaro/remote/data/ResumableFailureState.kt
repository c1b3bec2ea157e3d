package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpRequestException

/**
 * Retryable failure that still carries resumeExpiryAt = expiry. code is read only from
 * an RcpRequestException; any other error leaves it null, and data is not passed.
 */
internal class ResumableFailureState(
    private val transfer: ImageTransferCoordinator.Transfer,
    private val coordinator: ImageTransferCoordinator,
    private val error: Throwable,
    private val expiry: Long,
) : kotlin.jvm.internal.Lambda<ImageRepresentationState>(1), Function1<ImageRepresentationState, ImageRepresentationState> {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState =
        ImageRepresentationState(
            failure = ImageTransferFailure(
                representation = transfer.key.representation,
                retryable = true,
                message = coordinator.transferFailureMessage(error),
                code = (error as? RcpRequestException)?.code,
            ),
            resumeExpiryAt = expiry,
        )
}
