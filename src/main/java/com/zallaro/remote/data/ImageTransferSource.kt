/*
 * Identifies one file in a session to transfer, validated on construction.
 */
package com.zallaro.remote.data

internal data class ImageTransferSource(
    val sessionId: String,
    val fileId: String,
    val sourceVersion: String?,
    val mediaType: String,
    val size: Long?,
) {
    init {
        require(sessionId.isNotBlank())
        require(fileId.isNotBlank())
        require(mediaType.isNotBlank())
        // Size may be unknown (null) but never negative; zero is allowed.
        require(size == null || size >= 0L)
    }
}
