/*
 * Implements ImageTransferRpc by delegating every call to the ConnectionManager, splitting each
 * ImageTransferSource into its session id and file id. Lease and link-key lookups pass the
 * manager's nullable result through unchanged, while chunk fetches suspend until the manager
 * returns a validated chunk.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.ValidatedFileFetchChunk
import com.zallaro.remote.rcp.ValidatedImagePreviewChunk

/** Serves image transfer RPCs through the [ConnectionManager]. */
internal class ConnectionImageTransferRpc(
    private val connectionManager: ConnectionManager
) : ImageTransferRpc {
    override fun previewLease(sessionId: String): ImagePreviewLinkLease? =
        connectionManager.imagePreviewLinkLease(sessionId)

    override fun transferLease(sessionId: String): ImagePreviewLinkLease? =
        connectionManager.transferLinkLease(sessionId)

    override fun linkKey(sessionId: String): String? =
        connectionManager.transferLinkKey(sessionId)

    /**
     * A null previewVersion is passed to the manager as it is.
     */
    override suspend fun previewChunk(
        source: ImageTransferSource,
        offset: Long,
        previewVersion: String?,
        lease: ImagePreviewLinkLease
    ): ValidatedImagePreviewChunk = connectionManager.fetchImagePreviewChunk(
        source.sessionId,
        source.fileId,
        offset,
        previewVersion,
        lease
    )

    /**
     * Here the manager takes the lease before the file id, the reverse of the argument order in
     * the preview fetch.
     */
    override suspend fun originalChunk(
        source: ImageTransferSource,
        offset: Long,
        lease: ImagePreviewLinkLease
    ): ValidatedFileFetchChunk = connectionManager.fetchOriginalImageChunk(
        source.sessionId,
        lease,
        source.fileId,
        offset,
    )

    override suspend fun refreshSource(sessionId: String) {
        // Reloading the session refreshes the image source.
        connectionManager.loadSession(sessionId)
    }
}
