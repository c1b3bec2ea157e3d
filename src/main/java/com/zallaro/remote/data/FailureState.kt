package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpRequestException

/**
 * Retryable unless terminal. code is the caller-supplied requestCode, not read from the
 * error, while data comes only from an RcpRequestException; resumeExpiryAt is not
 * passed.
 */
internal class FailureState(
    private val transfer: ImageTransferCoordinator.Transfer,
    private val terminal: Boolean,
    private val coordinator: ImageTransferCoordinator,
    private val error: Throwable,
    private val requestCode: Int?,
) : kotlin.jvm.internal.Lambda<ImageRepresentationState>(1), Function1<ImageRepresentationState, ImageRepresentationState> {
    override fun invoke(it: ImageRepresentationState): ImageRepresentationState =
        ImageRepresentationState(
            failure = ImageTransferFailure(
                representation = transfer.key.representation,
                retryable = !terminal,
                message = coordinator.transferFailureMessage(error),
                code = requestCode,
                data = (error as? RcpRequestException)?.data,
            ),
        )
}
