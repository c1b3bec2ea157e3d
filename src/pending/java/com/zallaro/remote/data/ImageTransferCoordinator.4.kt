/*
 * Downloads images in chunks over an RPC and schedules them in lanes. Each link key gets one
 * coroutine lane that cycles through priorities in the order of IMAGE_TRANSFER_SCHEDULER_RING.
 * Queueing and selection change the shared maps and counters under lock, while each chunk runs
 * outside it with a token read under lock and checked again after suspension. A preview chunk is
 * appended to a partial file under cacheRoot, its metadata is persisted and unused reserved bytes
 * are released. The transfer is then finalized or queued again, and any original waiting on the
 * same logical key is enqueued.
 */
package com.zallaro.remote.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ImageTransferCoordinator(
    rootDir: File,
    private val rpc: ImageTransferRpc,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val policy: ImageCachePolicy = ImageCachePolicy(),
) {
    // Cache files live in a remote-images folder inside whichever directory the migrator reports
    // as active.
    private val cacheRoot = File(ImageCacheDirectoryMigrator().resolveActiveDirectory(rootDir), "remote-images")
    private val lock = Any()
    private var reservedBytes = 0L
    // Holds the live Transfer per key; the identity checks elsewhere drop any queued Transfer
    // object that has since been replaced here.
    private val transfers = mutableMapOf<TransferKey, Transfer>()
    private val lanes = mutableMapOf<String, Lane>()
    // Remembers the priority of an original requested for a logical key; it is consumed after a
    // preview chunk step finishes.
    private val pendingOriginalPriorities = mutableMapOf<LogicalKey, ImageTransferPriority>()

    // Called here only while holding lock. A new lane launches its runLane coroutine exactly once,
    // and trySend wakes it without suspending.
    private fun queue(transfer: Transfer) {
        if (!transfer.active || transfer.queued) return
        val lane = lanes.getOrPut(transfer.linkKey) {
            Lane().also { created -> scope.launch { runLane(created) } }
        }
        lane.queues.getValue(transfer.priority).addLast(transfer)
        transfer.queued = true
        lane.wake.trySend(Unit)
    }

    private suspend fun runLane(lane: Lane) {
        lane.wake.receive()
        while (true) {
            val next = synchronized(lock) { selectNext(lane) }
            // The chunk runs outside lock, so other callers can queue while the RPC is in flight.
            if (next == null) lane.wake.receive() else executeChunk(next)
        }
    }

    private fun selectNext(lane: Lane): Transfer? {
        val now = nowMillis()
        // ringIndex persists across calls, so priorities share turns. For a ring [A, B, C]
        // starting at index 0, a ready A returns with the index at 1, and the next call starts at
        // B.
        repeat(IMAGE_TRANSFER_SCHEDULER_RING.size) {
            val priority = IMAGE_TRANSFER_SCHEDULER_RING[lane.ringIndex]
            lane.ringIndex = (lane.ringIndex + 1) % IMAGE_TRANSFER_SCHEDULER_RING.size
            val queue = lane.queues.getValue(priority)
            // The size is read once, so transfers pushed back during this pass are not revisited.
            // Stale or inactive ones are dropped, not re-added.
            repeat(queue.size) {
                val transfer = queue.removeFirst()
                transfer.queued = false
                if (!transfer.active || transfers[transfer.key] !== transfer) return@repeat
                // The returned transfer leaves with queued false, so it must be queued again after
                // its chunk.
                if (transfer.notBeforeMillis <= now) return transfer
                queue.addLast(transfer)
                transfer.queued = true
            }
        }
        // When nothing is ready, one wake is scheduled for the earliest deferred transfer. With
        // now at 1000 and earliest at 1500, it waits 500 ms, and a past time becomes 0.
        val nextWake = lane.queues.values.flatten().filter { it.active }.minOfOrNull { it.notBeforeMillis }
        nextWake?.let { wake ->
            scope.launch {
                delay((wake - now).coerceAtLeast(0L))
                lane.wake.trySend(Unit)
            }
        }
        return null
    }

    private suspend fun executeChunk(transfer: Transfer) {
        val token = synchronized(lock) {
            // This return leaves executeChunk entirely when the transfer is inactive or replaced.
            if (!transfer.active || transfers[transfer.key] !== transfer) return
            transfer.token
        }
        try {
            when (transfer.key.representation) {
                ImageRepresentation.Preview -> executePreviewChunk(transfer, token)
                ImageRepresentation.Original -> executeOriginalChunk(transfer, token)
                else -> Unit
            }
        } catch (thrown: Throwable) {
            // Cancellation is rethrown so the lane coroutine can stop. Every other error goes to
            // handleFailure with the token read above.
            if (thrown is kotlin.coroutines.cancellation.CancellationException) throw thrown
            handleFailure(transfer, token, thrown)
        }
    }

    private suspend fun executePreviewChunk(transfer: Transfer, token: Long) {
        val lease = transfer.lease ?: error("preview lease is required")
        // The partial file length is the resume offset, so the request continues where the file
        // ends.
        val offset = transfer.partial?.length() ?: 0L
        val chunk = rpc.previewChunk(
            source = transfer.source,
            offset = offset,
            previewVersion = transfer.previewMetadata?.previewVersion,
            lease = lease,
        )
        requireCurrent(transfer, token)
        val metadata = previewMetadata(chunk)
        check(transfer.previewMetadata == null || transfer.previewMetadata == metadata) {
            "preview metadata changed between chunks"
        }
        // Only the first request fixes the canonical identity and picks the partial file: a
        // resumable entry if found, otherwise a new .part name.
        if (offset == 0L) {
            if (!acceptCanonicalIdentity(transfer, token, metadata)) return
            val identity = CanonicalSourceIdentity(
                version = metadata.sourceVersion,
                digest = metadata.sourceDigest,
                size = metadata.sourceSize,
                mediaType = metadata.sourceMediaType,
            )
            transfer.canonicalIdentity = identity
            val resumableEntry = findResumableEntry(transfer.key.logical, ImageRepresentation.Preview, identity)
            transfer.partial = resumableEntry?.let { File(cacheRoot, it.fileName) }
                ?: File(cacheRoot, "${cacheStem(transfer.key.logical, ImageRepresentation.Preview, identity)}.part")
            transfer.metadataFile = File(
                cacheRoot,
                "${requireNotNull(transfer.partial).nameWithoutExtension}.meta",
            )
            transfer.resumeExpiryAt = resumableEntry?.resumeExpiryAt
            // Release any reservation beyond the bytes still missing from the partial file.
            val appliedBytes = (metadata.total - requireNotNull(transfer.partial).length()).coerceAtLeast(0L)
            synchronized(lock) {
                val extraReservation = (transfer.reservation - appliedBytes).coerceAtLeast(0L)
                transfer.reservation -= extraReservation
                reservedBytes = (reservedBytes - extraReservation).coerceAtLeast(0L)
            }
            // An existing partial file means this chunk's bytes are not written; the file either
            // completes now or is queued to fetch from its own length.
            if (requireNotNull(transfer.partial).length() > 0L) {
                check(requireNotNull(transfer.partial).length() <= metadata.total) {
                    "resumed preview exceeds total"
                }
                transfer.previewMetadata = metadata
                persistMetadata(transfer)
                persistPartialEntry(transfer)
                if (requireNotNull(transfer.partial).length() == metadata.total) finalizePreview(transfer, token, metadata)
                else synchronized(lock) { queue(transfer) }
                val resumedPriority = synchronized(lock) {
                    pendingOriginalPriorities.remove(transfer.key.logical)
                }
                if (resumedPriority != null) {
                    enqueue(
                        transfer.source,
                        ImageRepresentation.Original,
                        resumedPriority,
                        rpc.transferLease(transfer.source.sessionId),
                    )
                }
                return
            }
        }
        transfer.previewMetadata = metadata
        persistMetadata(transfer)
        appendChunk(
            file = requireNotNull(transfer.partial),
            offset = offset,
            bytes = chunk.bytes,
        )
        consumeReservation(transfer, chunk.bytes.size.toLong())
        transfer.lastProgressAt = nowMillis()
        // A resume expiry no longer applies once new bytes are written.
        transfer.resumeExpiryAt = null
        persistPartialEntry(transfer)
        requireCurrent(transfer, token)
        transfer.transientAttempt = 0
        publishProgress(transfer)
        if (chunk.response.eof) finalizePreview(transfer, token, metadata)
        else synchronized(lock) { queue(transfer) }
        // The original for this logical key starts only after the preview step, with a new lease.
        val priority = synchronized(lock) {
            pendingOriginalPriorities.remove(transfer.key.logical)
        }
        if (priority != null) {
            enqueue(
                transfer.source,
                ImageRepresentation.Original,
                priority,
                rpc.transferLease(transfer.source.sessionId),
            )
        }
    }

}
