package com.zallaro.remote.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.File

class ImageTransferCoordinator(
    private val cacheRoot: File,
    private val rpc: ImageTransferRpc,
    private val scope: CoroutineScope,
    internal val nowMillis: () -> Long,
) {
    internal val lock = Any()
    private val states = mutableMapOf<LogicalKey, MutableStateFlow<ImagePresentationState>>()
    internal val transfers = mutableMapOf<TransferKey, Transfer>()
    private val graceJobs = mutableMapOf<TransferKey, Job>()
    private val consumerCounts = mutableMapOf<TransferKey, Int>()
    private val visiblePreviewConsumerCounts = mutableMapOf<ImageTransferSource, Int>()
    private val readyPins = mutableMapOf<TransferKey, Int>()
    private val canonicalIdentities = mutableMapOf<LogicalKey, CanonicalSourceIdentity>()
    private val projectedSources = mutableMapOf<LogicalKey, ImageTransferSource>()
    private val pendingOriginalPriorities = mutableMapOf<LogicalKey, ImageTransferPriority>()
    private val identityRefreshAttempts = mutableMapOf<Pair<LogicalKey, String>, Int>()
    private val previewFallbackLinks = mutableSetOf<Pair<LogicalKey, String>>()
    internal val cacheEntries = mutableMapOf<String, CacheIndexEntry>()
    private val timelineAspectRatios = LinkedHashMap<ImageTransferSource, TimelineAspectRatio>()
    fun removeInteractiveOriginalConsumer(source: ImageTransferSource) {
        val logical = logicalKey(source)
        val key = TransferKey(logical, ImageRepresentation.Original)
        val release = synchronized(lock) {
            val next = (consumerCounts[key] ?: 0) - 1
            if (next <= 0) consumerCounts.remove(key) else consumerCounts[key] = next
            // Each consumer holds one ready pin on both the original and the preview, so both are
            // released together.
            listOf(key, TransferKey(logical, ImageRepresentation.Preview)).forEach { pinned ->
                val pins = (readyPins[pinned] ?: 0) - 1
                if (pins <= 0) readyPins.remove(pinned) else readyPins[pinned] = pins
            }
            next <= 0
        }
        if (!release) return
        // Only one grace job per key may be pending; a newer release replaces the older timer.
        val previous = graceJobs.remove(key)
        previous?.cancel()
        // After a short grace period without consumers, park the original as a resumable partial.
        graceJobs[key] = scope.launch {
            // A consumer that returns within 5 seconds keeps the transfer alive.
            delay(5000L)
            // Parked partials stay resumable for 24 hours (86400000 ms).
            var expiry = nowMillis() + 86400000L
            val shouldExpire = synchronized(lock) {
                if ((consumerCounts[key] ?: 0) > 0) return@synchronized false
                transfers[key]?.let { transfer ->
                    transfer.active = false
                    transfer.token += 1
                    releaseReservation(transfer)
                    // An existing expiry is kept, so parking the same partial again does not
                    // extend its resume window.
                    transfer.resumeExpiryAt = transfer.resumeExpiryAt ?: expiry
                    persistPartialEntry(transfer)
                    expiry = transfer.resumeExpiryAt ?: expiry
                }
                transfers.remove(key)
                updateRepresentationStateLocked(key.logical, ImageRepresentation.Original) {
                    expiryUpdate(expiry)
                }
                true
            }
            // Expiry is scheduled after the lock is released.
            if (shouldExpire) schedulePartialExpiry(key, expiry)
        }
    }

    fun purge(scope: ImageTransferPurgeScope) {
        synchronized(lock) {
            fun matches(sessionId: String): Boolean = when (scope) {
                is ImageTransferPurgeScope.Session -> sessionId == scope.localSessionId
                is ImageTransferPurgeScope.Computer ->
                    remoteSessionComputerId(sessionId) == scope.computerId
                ImageTransferPurgeScope.All -> true
            }
            // Keys are gathered from states, transfers and the cache index, so a key known from
            // only one of them is still cleared.
            val sessionIds = (states.keys + transfers.keys.map { it.logical } +
                cacheEntries.values.map { LogicalKey(it.sessionId, it.fileId) })
                .filter { logical -> matches(logical.sessionId) }
                .toSet()
            // Matching transfers are stopped and their files deleted before they leave the map.
            transfers.values.filter { matches(it.key.logical.sessionId) }.forEach { transfer ->
                transfer.active = false
                transfer.token += 1
                transfer.partial?.delete()
                transfer.metadataFile?.delete()
                releaseReservation(transfer)
            }
            transfers.keys.removeAll { matches(it.logical.sessionId) }
            graceJobs.entries.removeAll { matches(it.key.logical.sessionId) }
            consumerCounts.keys.removeAll { matches(it.logical.sessionId) }
            visiblePreviewConsumerCounts.keys.removeAll { matches(it.sessionId) }
            readyPins.keys.removeAll { matches(it.logical.sessionId) }
            identityRefreshAttempts.keys.removeAll { matches(it.first.sessionId) }
            previewFallbackLinks.removeAll { matches(it.first.sessionId) }
            timelineAspectRatios.keys.removeAll { matches(it.sessionId) }
            sessionIds.forEach { logical ->
                states.remove(logical)
                canonicalIdentities.remove(logical)
                projectedSources.remove(logical)
                pendingOriginalPriorities.remove(logical)
            }
            cacheEntries.values.filter { matches(it.sessionId) }.forEach { entry ->
                File(cacheRoot, entry.fileName).delete()
                // The sidecar shares the cache file's stem, so "x.jpg" pairs with "x.meta".
                File(cacheRoot, File(entry.fileName).nameWithoutExtension + ".meta").delete()
                cacheEntries.remove(entry.id)
            }
            // The index is written once, after all matching entries are removed.
            persistCacheIndex()
        }
    }

    fun purgeSession(localSessionId: String) = purge(ImageTransferPurgeScope.Session(localSessionId))

    fun purgeComputer(computerId: String) = purge(ImageTransferPurgeScope.Computer(computerId))

    fun purgeAll() = purge(ImageTransferPurgeScope.All)

    private fun reconcileProjectedSource(
        incoming: ImageTransferSource,
    ): Pair<ImageTransferSource, Boolean> {
        // Blob ids with no version are treated as version "1".
        val source = incoming.copy(
            sourceVersion = incoming.sourceVersion ?: "1".takeIf { incoming.fileId.startsWith("blob_") },
        )
        return synchronized(lock) {
            val logical = logicalKey(source)
            val previous = projectedSources[logical]
            val identity = canonicalIdentities[logical]
            // Missing version and size are filled from the last projection first, then from the
            // canonical identity.
            val canonical = source.copy(
                sourceVersion = source.sourceVersion ?: previous?.sourceVersion ?: identity?.sourceVersion,
                size = source.size ?: previous?.size ?: identity?.sourceSize,
            )
            // A missing incoming version or size never counts as a change. Size is compared with
            // the previous projection only when both sides know it, but with the canonical
            // identity whenever the incoming size is known.
            val changed = previous?.let {
                (source.sourceVersion != null && source.sourceVersion != it.sourceVersion) ||
                    (source.size != null && it.size != null && source.size != it.size) ||
                    source.mediaType != it.mediaType
            } == true || identity?.let {
                (source.sourceVersion != null && source.sourceVersion != it.sourceVersion) ||
                    (source.size != null && source.size != it.sourceSize) ||
                    source.mediaType != it.sourceMediaType
            } == true
            projectedSources[logical] = canonical
            // A changed source invalidates everything derived from it. An original still wanted by
            // consumers is remembered as pending at interactive priority.
            if (changed) {
                purgeLogicalEntriesLocked(logical, keepTransfer = null)
                canonicalIdentities.remove(logical)
                identityRefreshAttempts.keys.removeAll { it.first == logical }
                previewFallbackLinks.removeAll { it.first == logical }
                graceJobs.entries.removeAll { it.key.logical == logical }
                if ((consumerCounts[TransferKey(logical, ImageRepresentation.Original)] ?: 0) > 0) {
                    pendingOriginalPriorities[logical] = ImageTransferPriority.InteractiveOriginal
                } else {
                    pendingOriginalPriorities.remove(logical)
                }
                // The state is reset, and the placeholder shows only while a preview lease exists.
                stateFlow(logical).value = ImagePresentationState(
                    placeholderVisible = rpc.previewLease(canonical.sessionId) != null,
                )
            }
            canonical to changed
        }
    }

    /**
     * A preview is preferred when a lease exists. Otherwise an original is fetched only if it is
     * known to be under 2 MiB, or if someone is consuming it.
     */
    private fun requestReplacement(source: ImageTransferSource) {
        val previewLease = rpc.previewLease(source.sessionId)
        if (previewLease != null) {
            enqueue(source, ImageRepresentation.Preview, ImageTransferPriority.VisiblePreview, previewLease)
            return
        }
        val size = source.size
        if (size == null || size >= 2097152L) {
            val eligible = synchronized(lock) {
                (consumerCounts[TransferKey(logicalKey(source), ImageRepresentation.Original)] ?: 0) > 0
            }
            if (!eligible) return
        }
        enqueue(
            source,
            ImageRepresentation.Original,
            ImageTransferPriority.InteractiveOriginal,
            rpc.transferLease(source.sessionId),
        )
    }

    @Suppress("LongMethod")
    private fun enqueue(
        source: ImageTransferSource,
        representation: ImageRepresentation,
        requestedPriority: ImageTransferPriority,
        lease: ImagePreviewLinkLease?,
    ) {
        val logical = logicalKey(source)
        val key = TransferKey(logical, representation)
        synchronized(lock) {
            val flow = stateFlow(logical)
            hydrateReadyCache(source, flow)
            if (representation == ImageRepresentation.Preview && flow.value.preview != null) return
            if (representation == ImageRepresentation.Original && flow.value.original != null) return
            transfers[key]?.let { existing ->
                if (requestedPriority.ordinal < existing.priority.ordinal) {
                    existing.priority = requestedPriority
                }
                existing.active = true
                queue(existing)
                return
            }
            val identity = canonicalIdentities[logical]
            val resumable = findResumableEntry(logical, representation, identity)
            // A resumable entry's file is reused. Otherwise a new ".part" file is named, except
            // for a preview without identity, which gets no file.
            val partial = resumable?.let { File(cacheRoot, it.fileName) }
                ?: if (representation == ImageRepresentation.Preview && identity == null) null else {
                    File(cacheRoot, cacheStem(logical, representation, identity) + ".part")
                }
            val metadata = partial?.let { File(cacheRoot, it.nameWithoutExtension + ".meta") }
            val canonicalTarget = identity?.let { File(cacheRoot, cacheStem(logical, representation, it)) }
            // Previews are budgeted at 384 KiB (393216). Originals of unknown size are budgeted at
            // 25 MiB (26214400).
            val expectedBytes = if (representation == ImageRepresentation.Preview) {
                393216L
            } else {
                source.size ?: 26214400L
            }
            val initialProgress = partial?.length() ?: 0L
            // Only the bytes still missing are reserved, never below zero. With a 25 MiB original
            // and a 10 MiB partial already on disk, 15 MiB is reserved.
            val reservationRequest = (expectedBytes - initialProgress).coerceAtLeast(0L)
            // When space cannot be reserved, the failure is recorded in state and nothing is
            // queued.
            if (!reserve(reservationRequest)) {
                updateRepresentationStateLocked(logical, representation) {
                    reservationFailureUpdate(representation, stable = false)
                }
                return
            }
            val transfer = Transfer(
                key = key,
                source = source,
                priority = requestedPriority,
                linkKey = rpc.linkKey(source.sessionId),
                lease = lease,
                partial = partial,
                canonicalTarget = canonicalTarget,
                metadataFile = metadata,
                identity = identity,
                refreshFallbackEnabled = representation == ImageRepresentation.Original && identity != null &&
                    (logical to rpc.linkKey(source.sessionId)) !in previewFallbackLinks,
                reservedBytes = reservationRequest,
                resumeExpiryAt = resumable?.resumeExpiryAt,
                lastAccessAt = resumable?.lastAccessAt ?: 0L,
            )
            // Metadata is restored before the transfer becomes visible or queued.
            restoreMetadata(transfer)
            transfers[key] = transfer
            updateRepresentationStateLocked(logical, representation) {
                transferStateUpdate(representation, initialProgress, transfer)
            }
            queue(transfer)
            transfer.resumeExpiryAt?.let { schedulePartialExpiry(key, it) }
        }
    }

}
