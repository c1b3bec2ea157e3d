/*
 * Remote calls for image transfer: fetching preview or original chunks from an offset under a
 * lease, refreshing a session's source, and looking up leases and link keys per session.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.ValidatedFileFetchChunk
import com.zallaro.remote.rcp.ValidatedImagePreviewChunk

internal interface ImageTransferRpc {
    suspend fun previewChunk(
        source: ImageTransferSource,
        offset: Long,
        previewVersion: String?,
        lease: ImagePreviewLinkLease,
    ): ValidatedImagePreviewChunk

    suspend fun originalChunk(
        source: ImageTransferSource,
        offset: Long,
        lease: ImagePreviewLinkLease,
    ): ValidatedFileFetchChunk

    suspend fun refreshSource(sessionId: String)
    /**
     * Unlike the fetch calls, these lookups do not suspend, and each may return null.
     */
    fun previewLease(sessionId: String): ImagePreviewLinkLease?
    fun transferLease(sessionId: String): ImagePreviewLinkLease?
    fun linkKey(sessionId: String): String?
}
