/*
 * Holds one representation's transfer, failure and pause data; all fields default to null.
 */
package com.zallaro.remote.data

data class ImageRepresentationState(
    val active: ActiveImageTransfer? = null,
    val failure: ImageTransferFailure? = null,
    val pausedReason: String? = null,
    val resumeExpiryAt: Long? = null
)
