package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpPreviewProtocolException
import com.zallaro.remote.rcp.RcpRequestException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

class ImageTransferCoordinator(
    private val cacheRoot: File,
    private val rpc: ImageTransferRpc,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    private val lock = Any()
    private val transfers = mutableMapOf<TransferKey, Transfer>()
    private val canonicalIdentities = mutableMapOf<LogicalKey, CanonicalSourceIdentity>()
    private val pendingOriginalPriorities = mutableMapOf<LogicalKey, ImageTransferPriority>()
    private val previewFallbackLinks = mutableSetOf<Pair<LogicalKey, String>>()

    private suspend fun executeOriginalChunk(transfer: Transfer, token: Long) {
        val partial = requireNotNull(transfer.partial) { "original partial is required" }
        // The next request offset is the partial's length on disk, so a resumed transfer continues
        // after the bytes already appended.
        val offset = partial.length()
        val chunk = rpc.originalChunk(transfer.source, offset, transfer.lease)
        // The transfer may have been superseded while the RPC was suspended, so nothing is written
        // unless the token is still current.
        requireCurrent(transfer, token)
        val metadata = OriginalMetadata(chunk.response.total, chunk.response.mediaType)
        // The projected size and media type must match what the server now reports.
        val expectedTotal = transfer.canonicalIdentity?.sourceSize ?: transfer.source.size
        if (expectedTotal != null && metadata.total != expectedTotal) {
            error("original total changed from projected metadata")
        }
        val expectedMediaType = transfer.canonicalIdentity?.sourceMediaType ?: transfer.source.mediaType
        if (metadata.mediaType != expectedMediaType) {
            error("original mediaType changed from projected metadata")
        }
        val previousMetadata = transfer.originalMetadata
        // Total and media type must stay identical across every chunk of one original.
        if (previousMetadata != null && previousMetadata != metadata) {
            error("original metadata changed between chunks")
        }
        transfer.originalMetadata = metadata
        // Metadata is persisted before the chunk is appended, so a partial on disk never holds
        // bytes without matching metadata.
        persistMetadata(transfer)
        appendChunk(partial, offset, chunk.bytes)
        consumeReservation(transfer, chunk.bytes.size)
        transfer.lastProgressAt = nowMillis()
        // Progress clears any resume deadline set while the transfer was paused.
        transfer.resumeExpiryAt = null
        persistPartialEntry(transfer)
        requireCurrent(transfer, token)
        // The retry counter resets only after a chunk is fully written and the token is rechecked.
        transfer.transientAttempt = 0
        publishProgress(transfer)
        if (chunk.response.eof) finalizeOriginal(transfer, token, metadata)
        else synchronized(lock) { queue(transfer) }
    }

    private fun finalizePreview(transfer: Transfer, token: Long, metadata: PreviewMetadata) {
        val partial = requireNotNull(transfer.partial)
        if (partial.length() != metadata.total) error("preview size mismatch")
        val previewDigest = partial.sha256()
        if (previewDigest != metadata.previewVersion) {
            restartAfterIntegrityMismatch(transfer, token, "preview digest mismatch")
            return
        }
        // NUL separators keep the three fields from running together, so different splits of the
        // same characters cannot give the same identity digest.
        val identityDigest = "${metadata.sourceVersion}\u0000${metadata.sourceDigest}\u0000$previewDigest"
            .toByteArray().sha256()
        transfer.destination = canonicalFinalFile(
            transfer.key.logical,
            ImageRepresentation.Preview,
            requireNotNull(transfer.canonicalIdentity),
            identityDigest
        )
        val destination = requireNotNull(transfer.destination)
        atomicMove(partial, destination)
        transfer.metadataFile?.delete()
        persistFinalEntry(transfer, destination, previewDigest)
        finish(transfer, token, ReadyImageRepresentation(destination, metadata.mediaType, metadata.total, previewDigest, metadata.width, metadata.height, metadata.cropped, metadata.sourceAnimated))
    }

    private fun finalizeOriginal(transfer: Transfer, token: Long, metadata: OriginalMetadata) {
        val partial = requireNotNull(transfer.partial)
        if (partial.length() != metadata.total) error("original size mismatch")
        val originalDigest = partial.sha256()
        val expectedDigest = transfer.canonicalIdentity?.sourceDigest
        if (expectedDigest != null && originalDigest != expectedDigest) {
            restartAfterIntegrityMismatch(transfer, token, "original digest mismatch")
            return
        }
        // Without a canonical digest, the original is accepted on size alone, unless
        // canonicalRequired is set.
        if (transfer.canonicalRequired && expectedDigest == null) {
            error("canonical original source digest is required")
        }
        transfer.destination = canonicalFinalFile(
            transfer.key.logical,
            ImageRepresentation.Original,
            transfer.canonicalIdentity,
            originalDigest
        )
        val destination = requireNotNull(transfer.destination)
        atomicMove(partial, destination)
        transfer.metadataFile?.delete()
        persistFinalEntry(transfer, destination, originalDigest)
        finish(transfer, token, ReadyImageRepresentation(destination, metadata.mediaType, metadata.total, originalDigest))
    }

    private fun restartAfterIntegrityMismatch(transfer: Transfer, token: Long, message: String) {
        requireCurrent(transfer, token)
        // An integrity restart is allowed once per transfer; a second digest mismatch fails with
        // the original message.
        if (transfer.offsetRestarted) error(message)
        transfer.offsetRestarted = true
        transfer.partial?.delete()
        transfer.metadataFile?.delete()
        removeCacheEntryForPartial(transfer)
        // The restart reserves the full expected total again, because the partial is deleted and
        // downloading starts over from offset zero.
        val reservationBytes = transferTotal(transfer) ?: error("restart total is required")
        if (!reserve(reservationBytes)) error("cache pressure during integrity restart")
        transfer.reservation = reservationBytes
        val identity = transfer.canonicalIdentity
        val nextPartial = File(cacheRoot, "${cacheStem(transfer.key.logical, transfer.key.representation, identity)}.part")
        transfer.partial = nextPartial
        transfer.metadataFile = File(cacheRoot, "${nextPartial.nameWithoutExtension}.meta")
        transfer.previewMetadata = null
        transfer.originalMetadata = null
        synchronized(lock) { queue(transfer) }
    }

    private fun finish(transfer: Transfer, token: Long, ready: ReadyImageRepresentation) {
        requireCurrent(transfer, token)
        synchronized(lock) {
            transfers.remove(transfer.key)
            transfer.active = false
            releaseReservation(transfer)
            val flow = stateFlow(transfer.key.logical)
            flow.value = when (transfer.key.representation) {
                // A finished preview marks the original as requested and clears preview progress.
                ImageRepresentation.Preview -> flow.value.copy(
                    webp = ready,
                    progress = ImageRepresentationState(),
                    originalRequested = true,
                    previewSourceVersion = transfer.previewMetadata?.sourceVersion,
                    previewSourceDigest = transfer.previewMetadata?.sourceDigest
                )
                ImageRepresentation.Original -> flow.value.copy(
                    original = ready,
                    originalProgress = ImageRepresentationState()
                )
            }
        }
        // Pruning runs after the lock is released.
        pruneFinalized()
    }

    private fun handleFailure(transfer: Transfer, token: Long, error: Throwable) {
        // A failure from a superseded attempt (an older token, or a transfer no longer mapped
        // under its key) is dropped, so it cannot cancel or requeue the current one.
        synchronized(lock) { if (!transfer.active || transfer.token != token || transfers[transfer.key] !== transfer) return }
        val code = (error as? RcpRequestException)?.code
        // A stale preview (-32015) is restarted once from an empty partial.
        if (transfer.key.representation == ImageRepresentation.Preview &&
            error is RcpRequestException && error.code == -32015 && !transfer.staleRestarted
        ) {
            transfer.staleRestarted = true
            transfer.partial?.delete()
            transfer.metadataFile?.delete()
            removeCacheEntryForPartial(transfer)
            val restartReservation = synchronized(lock) {
                releaseReservation(transfer)
                // The stale restart reserves a fixed 393216 bytes (384 KiB) instead of the
                // transfer total.
                reserve(393216L).also { accepted ->
                    if (accepted) transfer.reservation = 393216L
                }
            }
            // If the cache refuses the restart reservation, the transfer ends and the preview
            // reports -32013 with no retry delay.
            if (!restartReservation) {
                synchronized(lock) {
                    transfers.remove(transfer.key)
                    transfer.active = false
                    updateRepresentationStateLocked(transfer.key.logical, ImageRepresentation.Preview) {
                        it.copy(failedCode = -32013, retryAfterMs = 0)
                    }
                }
                return
            }
            val nextPartial = File(cacheRoot, "${cacheStem(
                transfer.key.logical,
                ImageRepresentation.Preview,
                transfer.canonicalIdentity
            )}.part")
            transfer.partial = nextPartial
            transfer.metadataFile = File(cacheRoot, "${nextPartial.nameWithoutExtension}.meta")
            transfer.previewMetadata = null
            synchronized(lock) { queue(transfer) }
            return
        }
        // When the preview lease is gone, an offline error does not pause the transfer. It falls
        // through to the fallback handling.
        val previewLeaseMissing = transfer.key.representation == ImageRepresentation.Preview &&
            rpc.previewLease(transfer.source.sessionId) == null
        // Offline errors pause instead of spending retry attempts.
        if (error is ImageTransferOfflineException && !previewLeaseMissing) {
            pauseTransfer(transfer, "offline")
            return
        }
        val protocolError = error is RcpPreviewProtocolException
        val syntax = protocolError || error is IllegalStateException ||
            code in setOf(-32601, -32602, -32011, -32012, -32013, -32014, -32015)
        // Only non-syntax errors retry, and delays start at index 1. With four delays, attempts 1,
        // 2 and 3 are retried and the next failure goes on below.
        if (!syntax && transfer.transientAttempt + 1 < RETRY_DELAYS_MS.size) {
            transfer.transientAttempt += 1
            transfer.notBeforeMillis = nowMillis() + RETRY_DELAYS_MS[transfer.transientAttempt]
            synchronized(lock) { queue(transfer) }
            return
        }
        // Once retries are used up, a partial that already holds bytes is kept for a later resume.
        if (!syntax && (transfer.partial?.length() ?: 0L) > 0L) {
            failWithResumableLease(transfer, error)
            return
        }
        synchronized(lock) { transfers.remove(transfer.key); transfer.active = false; releaseReservation(transfer) }
        if (syntax) {
            transfer.partial?.delete(); transfer.metadataFile?.delete(); removeCacheEntryForPartial(transfer)
        }
        // -32013 clears every cached entry, canonical identity and pending original for this
        // logical key. The state is rebuilt, with originalRequested reflecting whether a preview
        // lease still exists.
        if (code == -32013) {
            val previewLeaseAvailable = rpc.previewLease(transfer.source.sessionId) != null
            synchronized(lock) {
                purgeLogicalEntriesLocked(transfer.key.logical, null)
                canonicalIdentities.remove(transfer.key.logical)
                pendingOriginalPriorities.remove(transfer.key.logical)
                stateFlow(transfer.key.logical).value = ImagePresentationState(originalRequested = previewLeaseAvailable)
            }
        }
        val fallback = transfer.key.representation == ImageRepresentation.Preview &&
            (protocolError ||
                code == -32601 ||
                (code == -32015 && transfer.staleRestarted) ||
                previewLeaseMissing)
        // failedCode is published only for these codes; -32602 and other errors publish null.
        val cropProtocol = protocolError || code in setOf(-32601, -32011, -32012, -32013, -32014, -32015)
        if (fallback) {
            disablePreviewForLink(transfer.linkKey)
        }
        // -32014 records a fallback link without disabling previews for the link.
        if (fallback || code == -32014) synchronized(lock) { previewFallbackLinks.add(transfer.key.logical to transfer.linkKey) }
        updateRepresentationState(transfer.source, transfer.key.representation) {
            it.copy(failedCode = if (cropProtocol) code else null)
        }
        if (fallback) {
            updateState(transfer.source) {
                it.copy(originalRequested = false)
            }
        }
        if (code == -32013) {
            // A refresh failure is swallowed, so the visible preview is still requested
            // afterwards.
            scope.launch {
                runCatching { rpc.refreshSource(transfer.source.sessionId) }
                requestVisiblePreview(transfer.source)
            }
        }
        // Only a preview fallback or -32014 goes on to request the original.
        if (!fallback && code != -32014) return
        // Falls back to the original when one was pending or the source is under 2 MiB.
        val originalWasPending = synchronized(lock) { pendingOriginalPriorities.remove(transfer.key.logical) != null }
        if (!originalWasPending) {
            val size = transfer.source.size
            if (size == null || size >= 2_097_152L) return
        }
        requestOriginal(transfer.source)
    }

    private fun publishProgress(transfer: Transfer) {
        updateRepresentationState(transfer.source, transfer.key.representation) {
            it.copy(nextOffset = transfer.partial?.length() ?: 0L, totalBytes = transferTotal(transfer))
        }
    }
}
