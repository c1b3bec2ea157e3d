/*
 * Immutable snapshot that MobileImageTransferReducer copies on each event. The two defaulted
 * fields start at zero and false.
 */
package com.zallaro.remote.data

data class MobileImageTransferReducerState(
    val preview: String,
    val original: String,
    val subscribers: Int,
    val partialExists: Boolean,
    val wireRequests: Int,
    val previewSupported: Boolean,
    val resumeExpiryAt: Long?,
    val previewStaleRestarts: Int = 0,
    val originalExpired: Boolean = false,
)
