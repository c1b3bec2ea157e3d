/*
 * Downloads image previews and originals over an RPC link into a disk cache and publishes each
 * image's progress and ready files as a StateFlow. Requests reconcile the incoming source and
 * enqueue a Transfer. Each link key has a Lane coroutine that picks transfers through a weighted
 * priority ring and runs one chunk at a time, appending to a .part file, then verifying and
 * renaming it. Every map, reservedBytes and the cache index are guarded by lock, and a transfer's
 * token lets late chunk results be dropped after a cancel, pause or purge. Failures are retried,
 * parked as resumable partials with an expiry, or ended.
 */
package com.zallaro.remote.data

import android.content.Context
import com.zallaro.remote.rcp.IMAGE_PREVIEW_MAX_BYTES
import com.zallaro.remote.rcp.RcpPreviewProtocolException
import com.zallaro.remote.rcp.RcpRequestException
import com.zallaro.remote.rcp.ValidatedImagePreviewChunk
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Twenty-four hours in milliseconds (24 × 60 × 60 × 1,000 = 86,400,000). A parked original keeps
 * its partial this long after the viewer grace period ends.
 */
const val IMAGE_TRANSFER_PARTIAL_LEASE_MS = 24 * 60 * 60 * 1_000L

/**
 * How long after the last interactive original consumer leaves before its transfer is stopped and
 * parked as a resumable partial. A consumer who returns within this time cancels the park job.
 */
const val IMAGE_TRANSFER_VIEWER_GRACE_MS = 5_000L

/**
 * 65,536-byte read buffer used when hashing a file.
 */
const val IMAGE_TRANSFER_CHUNK_BYTES = 64 * 1024

/**
 * 268,435,456 bytes. It is the largest single reservation reserve accepts, the limit on finalized
 * files plus partials plus reservations, and the target of the final eviction pass in
 * pruneFinalized.
 */
const val IMAGE_TRANSFER_FINAL_HARD_CAP = 256L * 1024 * 1024

const val IMAGE_TIMELINE_ASPECT_RATIO_CACHE_ENTRIES = 512

/**
 * 67,108,864 bytes of finalized previews. Above this, pruneCategory evicts the least recently
 * accessed unpinned previews.
 */
const val IMAGE_TRANSFER_PREVIEW_SOFT_CAP = 64L * 1024 * 1024

/**
 * 201,326,592 bytes of finalized originals, enforced the same way as the preview budget.
 */
const val IMAGE_TRANSFER_ORIGINAL_SOFT_CAP = 192L * 1024 * 1024

/**
 * 67,108,864 bytes shared by .part files on disk, the missing bytes of parked partials and the
 * bytes reserved by live transfers.
 */
const val IMAGE_TRANSFER_PARTIAL_HARD_CAP = 64L * 1024 * 1024

/**
 * handleFailure increments transientAttempt before indexing, so a first transient failure waits
 * 500 ms and a second waits 2,000 ms. A third stops retrying, because 2 + 1 = 3 is not below the
 * size 3.
 */
private val RETRY_DELAYS_MS = longArrayOf(0L, 500L, 2_000L)

/**
 * Six slots per cycle: three interactive originals, two visible previews and one background
 * preview. When all queues hold work, originals get half the chunks, and selectNext resumes from
 * the slot after the last one it visited.
 */
internal val IMAGE_TRANSFER_SCHEDULER_RING = listOf(
    ImageTransferPriority.InteractiveOriginal,
    ImageTransferPriority.InteractiveOriginal,
    ImageTransferPriority.VisiblePreview,
    ImageTransferPriority.InteractiveOriginal,
    ImageTransferPriority.VisiblePreview,
    ImageTransferPriority.BackgroundPreview
)

private const val LEGACY_AUTO_FETCH_MAX_BYTES = 2L * 1024 * 1024

private const val ORIGINAL_PROBE_BYTES = 25L * 1024 * 1024

// Takes candidates in order until the remaining total no longer exceeds the cap.
fun softCapEvictionIds(
    totalBytes: Long,
    candidates: List<Pair<String, Long>>,
    capBytes: Long
): Set<String> {
    // Candidates are read in the order given, which pruneCategory supplies oldest access first.
    // Example: total 100, cap 60, candidates a=30, b=20, c=50. a is taken (100 > 60, leaves 70), b
    // is taken (70 > 60, leaves 50), c is skipped, so the result is {a, b}. An empty list or a
    // total already within the cap gives an empty set.
    var remaining = totalBytes
    return buildSet {
        candidates.forEach { (fileId, bytes) ->
            if (remaining > capBytes) {
                add(fileId)
                remaining -= bytes
            }
        }
    }
}

/**
 * Reads the file in 64 KiB blocks and returns "sha256:" followed by 64 lowercase hex digits.
 * loadCacheIndex requires this format for stored digests, and finalizePreview compares it with
 * previewVersion.
 */
fun sha256(file: File): String = FileInputStream(file).use { input ->
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(IMAGE_TRANSFER_CHUNK_BYTES)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
    }
    "sha256:" + digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}

/**
 * Same "sha256:"-prefixed lowercase hex form for bytes in memory. cacheStem and cacheEntryId strip
 * the prefix to build file names and ids.
 */
fun sha256(bytes: ByteArray): String = "sha256:" + MessageDigest.getInstance("SHA-256")
    .digest(bytes)
    .joinToString("") { "%02x".format(it.toInt() and 0xFF) }


/**
 * Also 86,400,000 ms. loadCacheIndex gives a partial row stored without an expiry its lastAccessAt
 * plus this value.
 */
private const val PartialTransferExpiryMs = 24L * 60L * 60L * 1000L

/**
 * cacheRoot holds the .part, .meta and finalized files plus index.properties. The default scope
 * uses a SupervisorJob, so one failing lane, timer or grace coroutine does not cancel the others.
 * Every expiry, access time and retry deadline is read from nowMillis.
 */
class ImageTransferCoordinator internal constructor(
    private val cacheRoot: File,
    private val rpc: ImageTransferRpc,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        @Volatile
        private var instance: ImageTransferCoordinator? = null

        fun get(context: Context): ImageTransferCoordinator {
            return instance ?: synchronized(this) {
                val appContext = context.applicationContext
                val connectionManager = ConnectionManager.get(appContext)
                instance ?: ImageTransferCoordinator(File(appContext.cacheDir, "rcp-image-transfer"), ConnectionImageTransferRpc(connectionManager)).also { coordinator ->
                    connectionManager.registerImageTransferPurger(coordinator::purge)
                    instance = coordinator
                }
            }
        }

        /** True when [sessionId] falls within the purge [scope]. */
        internal fun purgeMatches(scope: ImageTransferPurgeScope, sessionId: String): Boolean = when (scope) {
            is ImageTransferPurgeScope.Session -> sessionId == scope.localSessionId
            is ImageTransferPurgeScope.Computer -> remoteSessionComputerId(sessionId) == scope.computerId
            ImageTransferPurgeScope.All -> true
        }
    }

    // Identifies one image regardless of representation. Presentation state, canonical identity
    // and projected source are keyed by it.
    internal data class LogicalKey(val sessionId: String, val fileId: String)

    // One representation of one image; transfers holds at most one Transfer per key.
    internal data class TransferKey(val logical: LogicalKey, val representation: ImageRepresentation)

    // authoritative comes from the locked flag of rememberTimelineAspectRatio. Only an
    // authoritative ratio can replace a stored one.
    private data class TimelineAspectRatio(val value: Float, val authoritative: Boolean)

    // Built from each original chunk response. Every later chunk must report an equal value, or
    // executeOriginalChunk throws.
    internal data class OriginalMetadata(val total: Long, val mediaType: String)
    // Built from each preview chunk and must stay equal across chunks. It is written to the .meta
    // file so a resumed partial can be checked against the next response. previewVersion must
    // equal the finished preview file's own sha256 string.
    internal data class PreviewMetadata(
        val sourceVersion: String,
        val sourceMediaType: String,
        val sourceSize: Long,
        val sourceDigest: String,
        val previewVersion: String,
        val total: Long,
        val mediaType: String,
        val width: Int,
        val height: Int,
        val cropped: Boolean,
        val sourceAnimated: Boolean,
    )
    // Mutable state of one download, changed by the lane coroutine and by request methods. token
    // is bumped whenever the transfer is stopped, so a chunk started under the old token fails
    // requireCurrent. active false keeps it from being scheduled, and queued marks that it sits in
    // a lane deque so queue does not add it twice. reservation is its share of reservedBytes, and
    // notBeforeMillis delays selection for retries. partial, metadataFile and destination may be
    // chosen or replaced after creation.
    internal class Transfer(
        val key: TransferKey,
        val source: ImageTransferSource,
        var priority: ImageTransferPriority,
        val linkKey: String?,
        val lease: ImagePreviewLinkLease?,
        var partial: File?,
        var destination: File?,
        var metadataFile: File?,
        var canonicalIdentity: CanonicalSourceIdentity?,
        val canonicalRequired: Boolean,
        var previewMetadata: PreviewMetadata? = null,
        var originalMetadata: OriginalMetadata? = null,
        var transientAttempt: Int = 0,
        var offsetRestarted: Boolean = false,
        var staleRestarted: Boolean = false,
        var notBeforeMillis: Long = 0L,
        var token: Long = 1L,
        var active: Boolean = true,
        var queued: Boolean = false,
        var reservation: Long = 0L,
        var resumeExpiryAt: Long? = null,
        var lastProgressAt: Long = 0L,
    )

    // One lane per link key, including null. Its single coroutine runs one chunk at a time, so
    // transfers on one link never overlap. The wake channel is conflated, so many sends while the
    // loop is busy collapse into one pending wake.
    private class Lane {
        val queues = ImageTransferPriority.entries.associateWith { ArrayDeque<Transfer>() }
        var ringIndex: Int = 0
        val wake = Channel<Unit>(Channel.CONFLATED)
    }

    // One row of index.properties. Partial rows describe a .part file and carry resumeExpiryAt.
    // Finalized rows carry representationDigest, which hydrateReadyCache checks against the file.
    // The four source fields are either all null or all set, as loadCacheIndex requires.
    internal data class CacheIndexEntry(
        val id: String,
        val sessionId: String,
        val fileId: String,
        val representation: ImageRepresentation,
        val sourceVersion: String?,
        val sourceDigest: String?,
        val sourceSize: Long?,
        val sourceMediaType: String?,
        val previewVersion: String?,
        val fileName: String,
        val mediaType: String,
        val total: Long,
        val representationDigest: String?,
        val width: Int?,
        val height: Int?,
        val cropped: Boolean,
        val sourceAnimated: Boolean,
        val partial: Boolean,
        val resumeExpiryAt: Long?,
        val lastAccessAt: Long
    ) {
        /** A resumable partial keeps its missing bytes reserved until it expires. */
        val persistedFutureReservation: Boolean get() = partial && resumeExpiryAt != null
    }

    // Source facts reported by a preview response. Once stored for an image, a preview with a
    // different version purges that image's cache, and the same version with other facts counts as
    // a conflict.
    internal data class CanonicalSourceIdentity(
        val sourceVersion: String,
        val sourceDigest: String,
        val sourceSize: Long,
        val sourceMediaType: String
    )

    // Guards every collection below, reservedBytes and cacheEntries. JVM monitors are reentrant,
    // so helpers that lock again may be called while the lock is held.
    private val lock = Any()
    // Created on first use by stateFlow; only purge removes entries.
    private val states = mutableMapOf<LogicalKey, MutableStateFlow<ImagePresentationState>>()
    private val transfers = mutableMapOf<TransferKey, Transfer>()
    private val lanes = mutableMapOf<String?, Lane>()
    // Pending park job per original key. A returning consumer or a new removal cancels and
    // replaces it.
    private val graceJobs = mutableMapOf<TransferKey, Job>()
    // Number of interactive viewers per original. The grace timer starts only when this falls to
    // zero.
    private val consumerCounts = mutableMapOf<TransferKey, Int>()
    private val visiblePreviewConsumerCounts = mutableMapOf<ImageTransferSource, Int>()
    // Per-key count that keeps a finalized file out of evictionCandidates while the image is
    // shown.
    private val readyPins = mutableMapOf<TransferKey, Int>()
    // Source identity learned from the first preview chunk or from a verified cache row. When a
    // preview lease exists, originals without an identity wait for the preview.
    private val canonicalIdentities = mutableMapOf<LogicalKey, CanonicalSourceIdentity>()
    // Last source seen per image after merging in the known version and size, so later requests
    // that omit them inherit them.
    private val projectedSources = mutableMapOf<LogicalKey, ImageTransferSource>()
    // Originals waiting for a preview to establish the identity. The preview chunk or failure
    // handler removes the entry and enqueues the original.
    private val pendingOriginalPriorities = mutableMapOf<LogicalKey, ImageTransferPriority>()
    // Identity conflicts counted per image and source version. The first conflict triggers a
    // source refresh and a new preview; the second marks the conflict.
    private val identityRefreshAttempts = mutableMapOf<Pair<LogicalKey, String>, Int>()
    // Image and link pairs where previews failed. supportsPreview is false for them, and
    // requestOriginal no longer waits for a preview.
    private val previewFallbackLinks = mutableSetOf<Pair<LogicalKey, String?>>()
    // Bytes reserved for live transfers but not yet written, adjusted together with each
    // Transfer.reservation.
    private var reservedBytes = 0L
    // Index rows by entry id, mirrored to index.properties by persistCacheIndex.
    private val cacheEntries = mutableMapOf<String, CacheIndexEntry>()

    // Access-ordered so the least recently used ratio is evicted first.
    private val timelineAspectRatios = LinkedHashMap<ImageTransferSource, TimelineAspectRatio>(512, 0.75f, true)
    private val cacheIndexFile = File(cacheRoot, "index.properties")

    // Order matters. The index is loaded first so expired partials and over-budget finalized files
    // can be pruned by row. Orphan removal runs last, so it deletes every file that no surviving
    // row names.
    init {
        cacheRoot.mkdirs()
        loadCacheIndex()
        pruneExpiredPartials()
        pruneFinalized()
        removeOrphanFiles()
    }

    // Reconciling first may reset the state when the source changed. The flow is then filled from
    // verified cache rows under the lock, and any replacement download is requested after the lock
    // is released.
    internal fun state(source: ImageTransferSource): StateFlow<ImagePresentationState> {
        val (reconciled, replacementNeeded) = reconcileProjectedSource(source)
        val flow = synchronized(lock) {
            stateFlow(logicalKey(reconciled)).also { hydrateReadyCache(reconciled, it) }.asStateFlow()
        }
        if (replacementNeeded) requestReplacement(reconciled)
        return flow
    }

    // Returns null until a ratio is remembered. The read counts as an access in the access-ordered
    // map.
    internal fun timelineAspectRatio(source: ImageTransferSource): Float? =
        synchronized(lock) { timelineAspectRatios[source]?.value }

    /**
     * Stores a positive, finite ratio unless one is already known; an authoritative ratio
     * replaces a non-authoritative one. Returns the ratio now remembered for [source].
     */
    internal fun rememberTimelineAspectRatio(source: ImageTransferSource, aspectRatio: Float, locked: Boolean = false): Float? =
        synchronized(lock) {
            val existing = timelineAspectRatios[source]
            if (aspectRatio.isInfinite() || aspectRatio.isNaN() || aspectRatio <= 0f) return@synchronized existing?.value
            if (existing == null || locked && !existing.authoritative) {
                timelineAspectRatios[source] = TimelineAspectRatio(aspectRatio, locked)
                // In access order the first key is the least recently read or written. Dropping it
                // keeps the map at no more than 512 entries.
                while (timelineAspectRatios.size > 512) timelineAspectRatios.remove(timelineAspectRatios.keys.first())
            }
            timelineAspectRatios[source]?.value
        }

    // True only when the session has a preview lease and this image has not fallen back to
    // originals on the current link key.
    internal fun supportsPreview(source: ImageTransferSource): Boolean =
        rpc.previewLease(source.sessionId)?.let {
            synchronized(lock) { logicalKey(source) to rpc.linkKey(source.sessionId) !in previewFallbackLinks }
        } ?: false

    // Without a lease or after a fallback, marks previews unsupported and clears any active
    // preview progress instead of enqueuing.
    internal fun requestVisiblePreview(source: ImageTransferSource) {
        val (reconciled) = reconcileProjectedSource(source)
        val lease = rpc.previewLease(reconciled.sessionId)
        val flow = synchronized(lock) { stateFlow(logicalKey(reconciled)) }
        if (lease == null || !supportsPreview(reconciled)) {
            flow.value = flow.value.copy(previewSupported = false, previewState = flow.value.previewState.copy(active = null)); return
        }
        flow.value = flow.value.copy(previewSupported = true)
        enqueue(reconciled, ImageRepresentation.Preview, ImageTransferPriority.VisiblePreview, lease)
    }

    // Counts the viewer and pins the preview so the cached file is not evicted while shown. Counts
    // are keyed by the reconciled source, so callers must pass the returned source to
    // releaseVisiblePreviewConsumer.
    internal fun acquireVisiblePreviewConsumer(source: ImageTransferSource): ImageTransferSource {
        val (reconciled) = reconcileProjectedSource(source)
        val key = TransferKey(logicalKey(reconciled), ImageRepresentation.Preview)
        synchronized(lock) {
            visiblePreviewConsumerCounts[reconciled] = (visiblePreviewConsumerCounts[reconciled] ?: 0) + 1
            readyPins[key] = (readyPins[key] ?: 0) + 1
        }
        requestVisiblePreview(reconciled)
        return reconciled
    }

    // A source with no count is ignored, and its pin is left as it is. Otherwise each call removes
    // one viewer and one pin, dropping keys that reach zero.
    internal fun releaseVisiblePreviewConsumer(source: ImageTransferSource) {
        val key = TransferKey(logicalKey(source), ImageRepresentation.Preview)
        synchronized(lock) {
            visiblePreviewConsumerCounts[source]?.let {
                if (it <= 1) visiblePreviewConsumerCounts.remove(source) else visiblePreviewConsumerCounts[source] = it - 1
                readyPins[key]?.let { pin -> if (pin <= 1) readyPins.remove(key) else readyPins[key] = pin - 1 }
            }
        }
    }

    internal fun visiblePreviewConsumerCount(source: ImageTransferSource): Int =
        synchronized(lock) { visiblePreviewConsumerCounts[source] ?: 0 }

    // Does nothing when the session has no preview lease.
    internal fun requestBackgroundPreview(source: ImageTransferSource) {
        val (reconciled) = reconcileProjectedSource(source)
        val lease = rpc.previewLease(reconciled.sessionId) ?: return
        enqueue(reconciled, ImageRepresentation.Preview, ImageTransferPriority.BackgroundPreview, lease)
    }

    // A pending grace job is cancelled first, so a returning viewer does not see the original
    // parked.
    internal fun requestOriginal(source: ImageTransferSource) {
        val (reconciled) = reconcileProjectedSource(source)
        val key = logicalKey(reconciled)
        synchronized(lock) { graceJobs.remove(TransferKey(key, ImageRepresentation.Original)) }?.cancel()
        val lease = rpc.previewLease(reconciled.sessionId)
        val fallback = synchronized(lock) { key to rpc.linkKey(reconciled.sessionId) in previewFallbackLinks }
        // Without a canonical identity yet, the original waits for the preview to resolve it.
        if (lease != null && !fallback && synchronized(lock) { canonicalIdentities[key] } == null) {
            synchronized(lock) {
                pendingOriginalPriorities[key] = ImageTransferPriority.InteractiveOriginal
                updateRepresentationStateLocked(key, ImageRepresentation.Original, OriginalActiveStateUpdate(reconciled))
            }
            requestVisiblePreview(reconciled); return
        }
        // transferLease may return null. executeOriginalChunk then throws the offline exception,
        // and the transfer is paused.
        enqueue(reconciled, ImageRepresentation.Original, ImageTransferPriority.InteractiveOriginal, rpc.transferLease(reconciled.sessionId))
    }

    // Pins both the original and the preview, so neither is evicted while the viewer is open.
    // removeInteractiveOriginalConsumer undoes all three counts.
    internal fun addInteractiveOriginalConsumer(source: ImageTransferSource) {
        val (reconciled) = reconcileProjectedSource(source)
        val key = TransferKey(logicalKey(reconciled), ImageRepresentation.Original)
        synchronized(lock) {
            consumerCounts[key] = (consumerCounts[key] ?: 0) + 1
            readyPins[key] = (readyPins[key] ?: 0) + 1
            readyPins[TransferKey(key.logical, ImageRepresentation.Preview)] = (readyPins[TransferKey(key.logical, ImageRepresentation.Preview)] ?: 0) + 1
        }
        synchronized(lock) { graceJobs.remove(key) }?.cancel()
        requestOriginal(reconciled)
    }

    // Each call must be paired with releaseReadyPin for the same representation, or the file stays
    // out of eviction.
    internal fun acquireReadyPin(source: ImageTransferSource, representation: ImageRepresentation) {
        val key = TransferKey(logicalKey(source), representation)
        synchronized(lock) { readyPins[key] = (readyPins[key] ?: 0) + 1 }
    }

    internal fun interactiveConsumerCount(source: ImageTransferSource): Int =
        synchronized(lock) { consumerCounts[TransferKey(logicalKey(source), ImageRepresentation.Original)] ?: 0 }

    internal fun releaseReadyPin(source: ImageTransferSource, representation: ImageRepresentation) {
        val key = TransferKey(logicalKey(source), representation)
        synchronized(lock) { readyPins[key]?.let { if (it <= 1) readyPins.remove(key) else readyPins[key] = it - 1 } }
    }

    // Clears only the failure and paused reason before asking again. Originals go through
    // requestOriginal so they can wait for a preview identity, so only previews reach the enqueue
    // below.
    internal fun retry(source: ImageTransferSource, representation: ImageRepresentation) {
        val (reconciled) = reconcileProjectedSource(source)
        val key = logicalKey(reconciled)
        synchronized(lock) {
            updateRepresentationStateLocked(key, representation, RetryReset)
        }
        if (representation == ImageRepresentation.Original) return requestOriginal(reconciled)
        enqueue(reconciled, representation, if (representation == ImageRepresentation.Original) ImageTransferPriority.InteractiveOriginal else ImageTransferPriority.VisiblePreview,
            if (representation == ImageRepresentation.Preview) rpc.previewLease(reconciled.sessionId) else rpc.transferLease(reconciled.sessionId))
    }

    // Bumping the token makes any chunk in flight fail requireCurrent. The partial, its .meta file
    // and its index row are then deleted. With no live transfer the call does nothing.
    internal fun cancel(source: ImageTransferSource, representation: ImageRepresentation) {
        val key = TransferKey(logicalKey(source), representation)
        val transfer = synchronized(lock) {
            transfers.remove(key)?.also { it.active = false; it.token++; releaseReservation(it) }
        } ?: return
        transfer.partial?.delete(); transfer.metadataFile?.delete()
        removeCacheEntryForPartial(transfer)
        updateRepresentationState(source, representation, CancelledState(representation))
    }

    /**
     * Drops a file that the presentation pipeline could not decode, marks that
     * specific representation failed, and keeps another representation intact.
     */
    internal fun rejectDecodedRepresentation(source: ImageTransferSource, representation: ImageRepresentation) {
        synchronized(lock) {
            val flow = stateFlow(logicalKey(source))
            // Returns without change when that representation is not ready.
            val ready = (if (representation == ImageRepresentation.Preview) flow.value.preview else flow.value.original) ?: return
            ready.file.delete()
            removeCacheEntryForFile(ready.file)
            flow.value = when (representation) {
                ImageRepresentation.Preview -> flow.value.copy(preview = null, previewState = ImageRepresentationState(failure = ImageTransferFailure(representation, false, "预览解码失败")))
                ImageRepresentation.Original -> flow.value.copy(original = null, originalState = ImageRepresentationState(failure = ImageTransferFailure(representation, true, "原图解码失败")))
            }
        }
    }

    // Each call removes one viewer and one pin on each representation. A park job starts only when
    // the viewer count reaches zero.
    internal fun removeInteractiveOriginalConsumer(source: ImageTransferSource) {
        val logical = logicalKey(source)
        val key = TransferKey(logical, ImageRepresentation.Original)
        val release = synchronized(lock) {
            val next = (consumerCounts[key] ?: 0) - 1
            if (next <= 0) consumerCounts.remove(key) else consumerCounts[key] = next
            listOf(key, TransferKey(logical, ImageRepresentation.Preview)).forEach { pinned ->
                val pins = (readyPins[pinned] ?: 0) - 1
                if (pins <= 0) readyPins.remove(pinned) else readyPins[pinned] = pins
            }
            next <= 0
        }
        if (!release) return
        val previous = synchronized(lock) { graceJobs.remove(key) }
        previous?.cancel()
        // After a short grace period without consumers, park the original as a resumable partial.
        val job = scope.launch {
            delay(IMAGE_TRANSFER_VIEWER_GRACE_MS)
            // Expiry is computed when the delay ends. A transfer that already has resumeExpiryAt
            // keeps it, and the published state uses whichever value applies.
            var expiry = nowMillis() + IMAGE_TRANSFER_PARTIAL_LEASE_MS
            val shouldExpire = synchronized(lock) {
                // Either check stops the park when a viewer came back during the delay.
                if (!isActive || (consumerCounts[key] ?: 0) > 0) return@synchronized false
                transfers[key]?.let { transfer ->
                    transfer.active = false
                    transfer.token += 1
                    releaseReservation(transfer)
                    transfer.resumeExpiryAt = transfer.resumeExpiryAt ?: expiry
                    persistPartialEntry(transfer)
                    expiry = transfer.resumeExpiryAt ?: expiry
                }
                // The original's state becomes unobserved with the expiry whether or not a
                // transfer was found.
                transfers.remove(key)
                updateRepresentationStateLocked(key.logical, ImageRepresentation.Original, UnobservedExpiryUpdate(expiry))
                true
            }
            // The expiry timer is launched outside the lock.
            if (shouldExpire) schedulePartialExpiry(key, expiry)
        }
        // put returns any job stored while this one was being created. That job is cancelled, so
        // only the newest park job remains.
        synchronized(lock) { graceJobs.put(key, job) }?.cancel()
    }

    // Runs under a single lock. It collects every image key in scope from states, transfers and
    // cache rows, and stops matching transfers by bumping tokens and deleting their partials. It
    // then removes every per-key record and grace job, deletes matching cache files with their
    // .meta companions and rewrites the index. Flows removed here are replaced by new ones on the
    // next state call.
    internal fun purge(scope: ImageTransferPurgeScope) {
        synchronized(lock) {
            fun matches(sessionId: String): Boolean = purgeMatches(scope, sessionId)
            val sessionIds = (states.keys + transfers.keys.map { it.logical } +
                cacheEntries.values.map { LogicalKey(it.sessionId, it.fileId) })
                .filter { logical -> matches(logical.sessionId) }
                .toSet()
            transfers.values.filter { matches(it.key.logical.sessionId) }.forEach { transfer ->
                transfer.active = false
                transfer.token += 1
                transfer.partial?.delete()
                transfer.metadataFile?.delete()
                releaseReservation(transfer)
            }
            transfers.keys.removeAll { matches(it.logical.sessionId) }
            graceJobs.entries.removeAll { entry -> matches(entry.key.logical.sessionId).also { hit -> if (hit) entry.value.cancel() } }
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
                File(cacheRoot, File(entry.fileName).nameWithoutExtension + ".meta").delete()
                cacheEntries.remove(entry.id)
            }
            persistCacheIndex()
        }
    }

    fun purgeSession(localSessionId: String) = purge(ImageTransferPurgeScope.Session(localSessionId))

    fun purgeComputer(computerId: String) = purge(ImageTransferPurgeScope.Computer(computerId))

    fun purgeAll() = purge(ImageTransferPurgeScope.All)

    // Gives "blob_" files without a version the version "1", then fills version and size from the
    // previous projection or the stored identity. A change is a differing non-null version, two
    // known sizes that differ, or any media type difference. Example: stored version "a" and
    // incoming "b" count as changed, so the image's transfers, files, identity and fallbacks are
    // dropped and its state is reset. An incoming null version with everything else equal is
    // unchanged.
    private fun reconcileProjectedSource(
        incoming: ImageTransferSource,
    ): Pair<ImageTransferSource, Boolean> {
        val source = incoming.copy(
            sourceVersion = incoming.sourceVersion ?: "1".takeIf { incoming.fileId.startsWith("blob_") },
        )
        return synchronized(lock) {
            val logical = logicalKey(source)
            val previous = projectedSources[logical]
            val identity = canonicalIdentities[logical]
            val canonical = source.copy(
                sourceVersion = source.sourceVersion ?: previous?.sourceVersion ?: identity?.sourceVersion,
                size = source.size ?: previous?.size ?: identity?.sourceSize,
            )
            val changed = previous?.let {
                (source.sourceVersion != null && source.sourceVersion != it.sourceVersion) ||
                    (source.size != null && it.size != null && source.size != it.size) ||
                    source.mediaType != it.mediaType
            } == true || identity?.let {
                (source.sourceVersion != null && source.sourceVersion != it.sourceVersion) ||
                    (source.size != null && source.size != it.sourceSize) ||
                    source.mediaType != it.sourceMediaType
            } == true
            // The merged projection is stored even when a change resets everything below, so the
            // next call compares against the new source.
            projectedSources[logical] = canonical
            if (changed) {
                purgeLogicalEntriesLocked(logical, keepTransfer = null)
                canonicalIdentities.remove(logical)
                identityRefreshAttempts.keys.removeAll { it.first == logical }
                previewFallbackLinks.removeAll { it.first == logical }
                graceJobs.entries.removeAll { entry -> (entry.key.logical == logical).also { hit -> if (hit) entry.value.cancel() } }
                // Viewers that are still open keep an original pending, so the next preview chunk
                // re-enqueues it.
                if ((consumerCounts[TransferKey(logical, ImageRepresentation.Original)] ?: 0) > 0) {
                    pendingOriginalPriorities[logical] = ImageTransferPriority.InteractiveOriginal
                } else {
                    pendingOriginalPriorities.remove(logical)
                }
                // The fresh state keeps only whether previews are available for the session.
                stateFlow(logical).value = ImagePresentationState(
                    previewSupported = rpc.previewLease(canonical.sessionId) != null,
                )
            }
            canonical to changed
        }
    }

    // With a preview lease, only the preview is fetched. Without one, the original is fetched if
    // its size is known and under 2,097,152 bytes, or if an interactive viewer is open. Example:
    // 1,500,000 bytes is fetched; an unknown size or 3,000,000 bytes with no viewer fetches
    // nothing.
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
            val partial = resumable?.let { File(cacheRoot, it.fileName) }
                ?: if (representation == ImageRepresentation.Preview && identity == null) null else {
                    File(cacheRoot, cacheStem(logical, representation, identity) + ".part")
                }
            val metadata = partial?.let { File(cacheRoot, it.nameWithoutExtension + ".meta") }
            val canonicalTarget = identity?.let { File(cacheRoot, cacheStem(logical, representation, it)) }
            // Example: an original of 10,000,000 bytes with 4,000,000 already in its partial
            // reserves 6,000,000. An unknown size reserves 26,214,400, and a preview reserves
            // IMAGE_PREVIEW_MAX_BYTES minus what it already has.
            val expectedBytes = if (representation == ImageRepresentation.Preview) {
                IMAGE_PREVIEW_MAX_BYTES
            } else {
                source.size ?: 26214400L
            }
            val initialProgress = partial?.length() ?: 0L
            val reservationRequest = (expectedBytes - initialProgress).coerceAtLeast(0L)
            // reserve may prune expired partials and old finalized files before deciding. On
            // refusal nothing is queued and CacheFullState is applied.
            if (!reserve(reservationRequest)) {
                updateRepresentationStateLocked(logical, representation, CacheFullState(representation))
                return
            }
            val transfer = Transfer(
                key = key,
                source = source,
                priority = requestedPriority,
                linkKey = rpc.linkKey(source.sessionId),
                lease = lease,
                partial = partial,
                destination = canonicalTarget,
                metadataFile = metadata,
                canonicalIdentity = identity,
                canonicalRequired = representation == ImageRepresentation.Original && identity != null &&
                    (logical to rpc.linkKey(source.sessionId)) !in previewFallbackLinks,
                reservation = reservationRequest,
                resumeExpiryAt = resumable?.resumeExpiryAt,
                lastProgressAt = resumable?.lastAccessAt ?: 0L,
            )
            // Loads the .meta file so the first new chunk is compared with the metadata of earlier
            // chunks. A damaged file deletes the partial, which restarts the download at 0.
            restoreMetadata(transfer)
            transfers[key] = transfer
            updateRepresentationStateLocked(logical, representation, ResumeTransferState(representation, initialProgress, this, transfer))
            queue(transfer)
            // Re-arms the expiry of a resumed partial. The first chunk written clears
            // resumeExpiryAt, so this timer then leaves the transfer alone.
            transfer.resumeExpiryAt?.let { schedulePartialExpiry(key, it) }
        }
    }


    // Caller holds the lock. Inactive or already queued transfers are skipped. The lane and its
    // coroutine are created the first time a link key is seen, and the transfer goes to the deque
    // for its current priority.
    private fun queue(transfer: Transfer) {
        if (!transfer.active || transfer.queued) return
        val lane = lanes.getOrPut(transfer.linkKey) {
            Lane().also { created -> scope.launch { runLane(created) } }
        }
        lane.queues.getValue(transfer.priority).addLast(transfer)
        transfer.queued = true
        lane.wake.trySend(Unit)
    }

    // Waits for the first wake, then loops: choose a transfer under the lock, run its chunk, and
    // sleep on the channel when nothing is due. The loop has no exit of its own and stops when its
    // coroutine is cancelled.
    private suspend fun runLane(lane: Lane) {
        lane.wake.receive()
        while (true) {
            val next = synchronized(lock) { selectNext(lane) }
            // Chunks run outside the lock, so requests and other lanes can proceed during the
            // network call.
            if (next == null) lane.wake.receive() else executeChunk(next)
        }
    }

    // Caller holds the lock. Visits each of the six ring slots once starting at ringIndex and
    // advances it per slot, so the next call continues after the slot that produced a transfer.
    // Within a slot, each queued transfer is looked at once: stopped or replaced ones are dropped,
    // the first due one is returned, and ones not yet due go back to the tail. Example: ringIndex
    // 2 tries VisiblePreview first, then InteractiveOriginal at 3.
    private fun selectNext(lane: Lane): Transfer? {
        val now = nowMillis()
        repeat(IMAGE_TRANSFER_SCHEDULER_RING.size) {
            val priority = IMAGE_TRANSFER_SCHEDULER_RING[lane.ringIndex]
            lane.ringIndex = (lane.ringIndex + 1) % IMAGE_TRANSFER_SCHEDULER_RING.size
            val queue = lane.queues.getValue(priority)
            repeat(queue.size) {
                val transfer = queue.removeFirst()
                transfer.queued = false
                // Dropped here: cancelled, paused, finished, or replaced by a newer Transfer for
                // the same key.
                if (!transfer.active || transfers[transfer.key] !== transfer) return@repeat
                if (transfer.notBeforeMillis <= now) return transfer
                queue.addLast(transfer)
                transfer.queued = true
            }
        }
        // Nothing was due, so this sleeps until the earliest retry deadline among queued active
        // transfers and then wakes the lane. With nothing queued, the lane waits for queue to
        // send.
        val nextWake = lane.queues.values.flatten().filter { it.active }.minOfOrNull { it.notBeforeMillis }
        nextWake?.let { wake ->
            scope.launch {
                delay((wake - now).coerceAtLeast(0L))
                lane.wake.trySend(Unit)
            }
        }
        return null
    }

    // The token is captured before the network call, and handleFailure ignores any error whose
    // token no longer matches. Cancellation is rethrown so the lane stops with its scope.
    private suspend fun executeChunk(transfer: Transfer) {
        val token = synchronized(lock) {
            if (!transfer.active || transfers[transfer.key] !== transfer) return
            transfer.token
        }
        try {
            when (transfer.key.representation) {
                ImageRepresentation.Preview -> executePreviewChunk(transfer, token)
                ImageRepresentation.Original -> executeOriginalChunk(transfer, token)
            }
        } catch (thrown: Throwable) {
            if (thrown is kotlin.coroutines.cancellation.CancellationException) throw thrown
            handleFailure(transfer, token, thrown)
        }
    }

    // Reads at the partial's current length, or 0 when there is no partial yet. The offset-0
    // response establishes the image's identity and the partial's location. A resumed partial then
    // skips that response's bytes; otherwise the bytes are appended, and the transfer is finalized
    // on eof or queued again.
    private suspend fun executePreviewChunk(transfer: Transfer, token: Long) {
        val lease = transfer.lease ?: error("preview lease is required")
        val offset = transfer.partial?.length() ?: 0L
        val chunk = rpc.previewChunk(
            source = transfer.source,
            offset = offset,
            previewVersion = transfer.previewMetadata?.previewVersion,
            lease = lease,
        )
        // A response that arrives after a cancel or pause throws here. handleFailure then ignores
        // it because the token moved.
        requireCurrent(transfer, token)
        val metadata = previewMetadata(chunk)
        check(transfer.previewMetadata == null || transfer.previewMetadata == metadata) {
            "preview metadata changed between chunks"
        }
        if (offset == 0L) {
            // Returns false on an identity conflict, after either a refresh with a new preview
            // request or a conflict state has been arranged. The chunk is then discarded.
            if (!acceptCanonicalIdentity(transfer, token, metadata)) return
            val identity = CanonicalSourceIdentity(
                sourceVersion = metadata.sourceVersion,
                sourceDigest = metadata.sourceDigest,
                sourceSize = metadata.sourceSize,
                sourceMediaType = metadata.sourceMediaType,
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
            // Example: the reservation is IMAGE_PREVIEW_MAX_BYTES, the total is 300,000 and the
            // partial holds 100,000. Then 200,000 stays reserved and the rest returns to
            // reservedBytes.
            synchronized(lock) {
                val extraReservation = (transfer.reservation - appliedBytes).coerceAtLeast(0L)
                transfer.reservation -= extraReservation
                reservedBytes = (reservedBytes - extraReservation).coerceAtLeast(0L)
            }
            // A partial that already holds bytes came from a resumable row. The offset-0 bytes
            // just received are discarded, and the next chunk reads from the partial's length.
            if (requireNotNull(transfer.partial).length() > 0L) {
                check(requireNotNull(transfer.partial).length() <= metadata.total) {
                    "resumed preview exceeds total"
                }
                transfer.previewMetadata = metadata
                persistMetadata(transfer)
                persistPartialEntry(transfer)
                if (requireNotNull(transfer.partial).length() == metadata.total) finalizePreview(transfer, token, metadata)
                else synchronized(lock) { queue(transfer) }
                // The identity is known now, so an original waiting on it is enqueued with its
                // recorded priority.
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
        // appendChunk throws if the file length no longer equals offset, and handleFailure treats
        // that as a syntax failure.
        appendChunk(
            file = requireNotNull(transfer.partial),
            offset = offset,
            bytes = chunk.bytes,
        )
        // Example: with 10,000 bytes still reserved, a 20,000-byte chunk consumes 10,000. The
        // reservation never goes below 0.
        consumeReservation(transfer, chunk.bytes.size.toLong())
        transfer.lastProgressAt = nowMillis()
        // Progress cancels any resume expiry. Timers compare against the old value, so they no
        // longer delete this transfer.
        transfer.resumeExpiryAt = null
        persistPartialEntry(transfer)
        requireCurrent(transfer, token)
        transfer.transientAttempt = 0
        publishProgress(transfer)
        if (chunk.response.eof) finalizePreview(transfer, token, metadata)
        else synchronized(lock) { queue(transfer) }
        // Removing the pending entry means only the first chunk after it was recorded enqueues the
        // original.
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


    // Originals have a partial set by enqueue or by a restart. A missing lease throws the offline
    // exception, which pauses the transfer. The reported total and media type must match the
    // identity, or the projected source when there is no identity, and every chunk must repeat the
    // first one's metadata.
    private suspend fun executeOriginalChunk(transfer: Transfer, token: Long) {
        val partial = requireNotNull(transfer.partial) { "original partial is required" }
        val offset = partial.length()
        val lease = transfer.lease ?: throw ImageTransferOfflineException("image transfer link is offline")
        val chunk = rpc.originalChunk(transfer.source, offset, lease)
        requireCurrent(transfer, token)
        val metadata = OriginalMetadata(chunk.response.total, chunk.response.mediaType)
        // The projected size and media type must match what the server now reports.
        val expectedTotal = transfer.canonicalIdentity?.sourceSize ?: transfer.source.size
        // Example: a projected size of 5,000,000 against a reported total of 5,000,100 makes error
        // throw IllegalStateException. handleFailure counts that as a syntax failure and deletes
        // the partial.
        if (expectedTotal != null && metadata.total != expectedTotal) {
            error("original total changed from projected metadata")
        }
        val expectedMediaType = transfer.canonicalIdentity?.sourceMediaType ?: transfer.source.mediaType
        if (metadata.mediaType != expectedMediaType) {
            error("original mediaType changed from projected metadata")
        }
        val previousMetadata = transfer.originalMetadata
        if (previousMetadata != null && previousMetadata != metadata) {
            error("original metadata changed between chunks")
        }
        transfer.originalMetadata = metadata
        // Metadata is written before the bytes so a resumed partial can be checked against the
        // next response.
        persistMetadata(transfer)
        appendChunk(partial, offset, chunk.bytes)
        consumeReservation(transfer, chunk.bytes.size.toLong())
        transfer.lastProgressAt = nowMillis()
        transfer.resumeExpiryAt = null
        persistPartialEntry(transfer)
        requireCurrent(transfer, token)
        transfer.transientAttempt = 0
        publishProgress(transfer)
        if (chunk.response.eof) finalizeOriginal(transfer, token, metadata)
        else synchronized(lock) { queue(transfer) }
    }

    // The file length must equal the reported total, and its sha256 must equal previewVersion; a
    // digest mismatch restarts the download once. The final name joins the identity stem with a
    // digest of the source version, source digest and preview digest, plus a .webp suffix.
    private fun finalizePreview(transfer: Transfer, token: Long, metadata: PreviewMetadata) {
        val partial = requireNotNull(transfer.partial)
        if (partial.length() != metadata.total) error("preview size mismatch")
        val previewDigest = sha256(partial)
        if (previewDigest != metadata.previewVersion) {
            restartAfterIntegrityMismatch(transfer, token, "preview digest mismatch")
            return
        }
        // Binding the source facts into the name puts a preview of another source revision in a
        // different file.
        val identityDigest = "${metadata.sourceVersion}\u0000${metadata.sourceDigest}\u0000$previewDigest"
            .let { sha256(it.toByteArray()) }
        transfer.destination = canonicalFinalFile(
            transfer.key.logical,
            ImageRepresentation.Preview,
            requireNotNull(transfer.canonicalIdentity),
            identityDigest
        )
        val destination = requireNotNull(transfer.destination)
        // The file is moved before its index row is written. persistFinalEntry then drops the old
        // partial row and any other row for this key.
        atomicMove(partial, destination)
        transfer.metadataFile?.delete()
        persistFinalEntry(transfer, destination, previewDigest)
        finish(transfer, token, ReadyImageRepresentation(destination, metadata.mediaType, metadata.total, previewDigest, metadata.width, metadata.height, metadata.cropped, metadata.sourceAnimated))
    }

    // The digest is checked against the identity's source digest when one exists, and a mismatch
    // restarts the download once. An original that required a source digest but has none fails.
    // One without an identity is stored under a stem built from an empty version and digest.
    private fun finalizeOriginal(transfer: Transfer, token: Long, metadata: OriginalMetadata) {
        val partial = requireNotNull(transfer.partial)
        if (partial.length() != metadata.total) error("original size mismatch")
        val originalDigest = sha256(partial)
        val expectedDigest = transfer.canonicalIdentity?.sourceDigest
        if (expectedDigest != null && originalDigest != expectedDigest) {
            restartAfterIntegrityMismatch(transfer, token, "original digest mismatch")
            return
        }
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

    // Allowed once per transfer, tracked by offsetRestarted; a second mismatch throws and the
    // transfer fails as a syntax error. The old files and row are removed and a full-size
    // reservation is taken again. The metadata is cleared, so the next chunk starts at offset 0
    // and is checked afresh.
    private fun restartAfterIntegrityMismatch(transfer: Transfer, token: Long, message: String) {
        requireCurrent(transfer, token)
        if (transfer.offsetRestarted) error(message)
        transfer.offsetRestarted = true
        transfer.partial?.delete()
        transfer.metadataFile?.delete()
        removeCacheEntryForPartial(transfer)
        // Example: a 300,000-byte preview reserves 300,000 again.
        val reservationBytes = transferTotal(transfer) ?: error("restart total is required")
        synchronized(lock) {
            if (!reserve(reservationBytes)) error("cache pressure during integrity restart")
            transfer.reservation = reservationBytes
        }
        val identity = transfer.canonicalIdentity
        val nextPartial = File(cacheRoot, "${cacheStem(transfer.key.logical, transfer.key.representation, identity)}.part")
        transfer.partial = nextPartial
        transfer.metadataFile = File(cacheRoot, "${nextPartial.nameWithoutExtension}.meta")
        transfer.previewMetadata = null
        transfer.originalMetadata = null
        synchronized(lock) { queue(transfer) }
    }

    // A stale token throws before anything is published. The transfer leaves transfers and
    // releases its reservation, and the ready file replaces progress in the state under the same
    // lock.
    private fun finish(transfer: Transfer, token: Long, ready: ReadyImageRepresentation) {
        requireCurrent(transfer, token)
        synchronized(lock) {
            transfers.remove(transfer.key)
            transfer.active = false
            releaseReservation(transfer)
            val flow = stateFlow(transfer.key.logical)
            flow.value = when (transfer.key.representation) {
                // A finished preview marks the preview as supported and clears preview progress.
                ImageRepresentation.Preview -> flow.value.copy(
                    preview = ready,
                    previewState = ImageRepresentationState(),
                    previewSupported = true,
                    sourceVersion = transfer.previewMetadata?.sourceVersion ?: flow.value.sourceVersion,
                    sourceDigest = transfer.previewMetadata?.sourceDigest ?: flow.value.sourceDigest,
                )
                ImageRepresentation.Original -> flow.value.copy(
                    original = ready,
                    originalState = ImageRepresentationState(),
                )
            }
        }
        // Pruning takes the lock again after the state is published.
        synchronized(lock) { pruneFinalized() }
    }

    // Outcomes are tried in order. A stale error is ignored, a stale preview is restarted once, an
    // offline error pauses, and transient errors are retried with backoff. A partial that holds
    // bytes is parked. Otherwise the transfer ends, which may reset the image, disable previews on
    // the link or fall back to the original.
    private fun handleFailure(transfer: Transfer, token: Long, error: Throwable) {
        // Errors from a transfer that has since been stopped, replaced or re-tokened are dropped
        // here.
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
            // The whole old reservation is returned before a full preview-size reservation is
            // requested. If that fails, the transfer is dropped and the preview state shows the
            // cache as full.
            val restartReservation = synchronized(lock) {
                releaseReservation(transfer)
                reserve(IMAGE_PREVIEW_MAX_BYTES).also { accepted ->
                    if (accepted) transfer.reservation = IMAGE_PREVIEW_MAX_BYTES
                }
            }
            if (!restartReservation) {
                synchronized(lock) {
                    transfers.remove(transfer.key)
                    transfer.active = false
                    updateRepresentationStateLocked(transfer.key.logical, ImageRepresentation.Preview, CacheFullPreviewState)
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
        // A preview whose session lost its lease is not paused as offline; it falls back below
        // instead.
        val previewLeaseMissing = transfer.key.representation == ImageRepresentation.Preview &&
            rpc.previewLease(transfer.source.sessionId) == null
        if (error is ImageTransferOfflineException && !previewLeaseMissing) {
            pauseTransfer(transfer, "offline")
            return
        }
        val protocolError = error is RcpPreviewProtocolException
        // IllegalStateException covers stale checks, size and digest errors, and metadata
        // mismatches raised with check or error. -32015 gets here only after its single restart.
        // Syntax failures are never retried, and their partials are deleted.
        val syntax = protocolError || error is IllegalStateException ||
            code in setOf(-32601, -32602, -32011, -32012, -32013, -32014, -32015)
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
        // From here on the failure is terminal: the transfer leaves transfers and its reservation
        // is released.
        synchronized(lock) { transfers.remove(transfer.key); transfer.active = false; releaseReservation(transfer) }
        if (syntax) {
            transfer.partial?.delete(); transfer.metadataFile?.delete(); removeCacheEntryForPartial(transfer)
        }
        // -32013 wipes all cached files, transfers and identity of the image and resets its state,
        // keeping only preview availability.
        if (code == -32013) {
            val previewLeaseAvailable = rpc.previewLease(transfer.source.sessionId) != null
            synchronized(lock) {
                purgeLogicalEntriesLocked(transfer.key.logical, null)
                canonicalIdentities.remove(transfer.key.logical)
                pendingOriginalPriorities.remove(transfer.key.logical)
                stateFlow(transfer.key.logical).value = ImagePresentationState(previewSupported = previewLeaseAvailable)
            }
        }
        // Only previews fall back: on protocol errors, -32601, a second -32015, or a lost preview
        // lease.
        val fallback = transfer.key.representation == ImageRepresentation.Preview &&
            (protocolError ||
                code == -32601 ||
                (code == -32015 && transfer.staleRestarted) ||
                previewLeaseMissing)
        // Only these codes are passed on to the failure state; other codes appear as null.
        val cropProtocol = protocolError || code in setOf(-32601, -32011, -32012, -32013, -32014, -32015)
        if (fallback) {
            // Stops every preview transfer that shares the link key, not only this image's.
            disablePreviewForLink(transfer.linkKey)
        }
        // -32014 records the fallback for this image only, without stopping other previews on the
        // link.
        if (fallback || code == -32014) synchronized(lock) { previewFallbackLinks.add(transfer.key.logical to transfer.linkKey) }
        updateRepresentationState(
            transfer.source,
            transfer.key.representation,
            FailureState(transfer, syntax, this, error, if (cropProtocol) code else null),
        )
        if (fallback) {
            updateState(transfer.source) {
                it.copy(previewSupported = false)
            }
        }
        // A failed refresh is ignored, and the preview is requested again either way.
        if (code == -32013) {
            scope.launch {
                runCatching { rpc.refreshSource(transfer.source.sessionId) }
                requestVisiblePreview(transfer.source)
            }
        }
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
        updateRepresentationState(transfer.source, transfer.key.representation, ProgressState(transfer, this))
    }

    // Reuses an existing expiry, so repeated pauses do not push it further. The row is persisted
    // with the expiry before the timer starts, and the bumped token makes any response still in
    // flight stale.
    private fun pauseTransfer(transfer: Transfer, reason: String) {
        // A paused partial stays resumable for 24 hours.
        val expiry = transfer.resumeExpiryAt ?: (nowMillis() + 86_400_000L)
        synchronized(lock) {
            transfers.remove(transfer.key)
            transfer.active = false
            transfer.token += 1
            transfer.resumeExpiryAt = expiry
            releaseReservation(transfer)
            persistPartialEntry(transfer)
            updateRepresentationStateLocked(
                transfer.key.logical,
                transfer.key.representation,
                PausedState(reason, expiry),
            )
        }
        schedulePartialExpiry(transfer.key, expiry)
    }

    // Parks the partial the same way pauseTransfer does, but the state carries the error. The
    // partial and its row stay, so a later enqueue can resume through findResumableEntry.
    private fun failWithResumableLease(transfer: Transfer, error: Throwable) {
        // A failed partial stays resumable for 24 hours.
        val expiry = transfer.resumeExpiryAt ?: (nowMillis() + 86_400_000L)
        synchronized(lock) {
            transfers.remove(transfer.key)
            transfer.active = false
            transfer.token += 1
            transfer.resumeExpiryAt = expiry
            releaseReservation(transfer)
            persistPartialEntry(transfer)
            updateRepresentationStateLocked(
                transfer.key.logical,
                transfer.key.representation,
                ResumableFailureState(transfer, this, error, expiry),
            )
        }
        schedulePartialExpiry(transfer.key, expiry)
    }

    // Each call launches its own timer. An older timer whose expiry no longer matches leaves the
    // transfer alone.
    private fun schedulePartialExpiry(transferKey: TransferKey, expiry: Long) {
        scope.launch {
            delay((expiry - nowMillis()).coerceAtLeast(0L))
            cleanupPartial(transferKey, expiry)
        }
    }

    private fun cleanupPartial(key: TransferKey, expiry: Long) {
        synchronized(lock) {
            val transfer = transfers[key]
            // A transfer whose expiry changed since scheduling is kept, along with its state;
            // matching cache entries are still removed below.
            if (transfer != null && transfer.resumeExpiryAt == expiry) {
                transfer.active = false
                transfer.token += 1L
                transfer.partial?.delete()
                transfer.metadataFile?.delete()
                transfers.remove(key)
                releaseReservation(transfer)
            }
            // Only partial rows stored with exactly this expiry are removed. A row rewritten with
            // a new expiry or none survives.
            for (entry in cacheEntries.values.filter {
                it.partial && it.sessionId == key.logical.sessionId && it.fileId == key.logical.fileId &&
                    it.representation == key.representation && it.resumeExpiryAt == expiry
            }) deleteCacheEntry(entry)
            // The state is reset when nothing was running or when the running transfer itself
            // expired.
            if (transfer == null || transfer.resumeExpiryAt == expiry) {
                updateRepresentationStateLocked(key.logical, key.representation, PartialExpiryReset)
            }
            persistCacheIndex()
        }
    }

    // Matches by link key only, so a null key covers every preview on links without a key. Each
    // stopped preview loses its partial and its reservation and is marked failed with previews
    // unsupported.
    private fun disablePreviewForLink(linkKey: String?) {
        synchronized(lock) {
            val affected = transfers.values
                .filter { it.linkKey == linkKey && it.key.representation == ImageRepresentation.Preview }
            affected.forEach { transfer ->
                transfer.active = false
                transfer.token += 1
                transfer.partial?.delete()
                transfer.metadataFile?.delete()
                releaseReservation(transfer)
                updateRepresentationStateLocked(
                    transfer.key.logical,
                    ImageRepresentation.Preview,
                    DisablePreviewFailed,
                )
                // The link serves no previews any more.
                stateFlow(transfer.key.logical).update {
                    it.copy(previewSupported = false)
                }
            }
            transfers.entries.removeAll { (key, transfer) ->
                transfer.linkKey == linkKey && key.representation == ImageRepresentation.Preview
            }
        }
    }

    // Three conditions must all hold: the transfer is still active, has the same token, and is
    // still the stored Transfer for its key. When any fails, the thrown IllegalStateException also
    // fails handleFailure's first check, so a stale response ends silently.
    private fun requireCurrent(transfer: Transfer, token: Long) {
        val active = synchronized(lock) {
            transfer.active && transfer.token == token && transfers[transfer.key] === transfer
        }
        if (!active) throw IllegalStateException("stale image transfer response")
    }

    private fun previewMetadata(chunk: ValidatedImagePreviewChunk): PreviewMetadata {
        val response = chunk.response
        return PreviewMetadata(
            sourceVersion = response.sourceVersion,
            sourceMediaType = response.sourceMediaType,
            sourceSize = response.sourceSize,
            sourceDigest = response.sourceDigest,
            previewVersion = response.previewVersion,
            total = response.total,
            mediaType = response.mediaType,
            width = response.width,
            height = response.height,
            cropped = response.cropped,
            sourceAnimated = response.sourceAnimated,
        )
    }

    // Uses preview metadata first, then original metadata, then the projected size. Returns null
    // when none is known, and persistPartialEntry then writes no row.
    internal fun transferTotal(transfer: Transfer): Long? {
        return transfer.previewMetadata?.total
            ?: transfer.originalMetadata?.total
            ?: transfer.source.size
    }

    private fun logicalKey(source: ImageTransferSource): LogicalKey {
        return LogicalKey(source.sessionId, source.fileId)
    }

    // Caller holds the lock; creates an empty state the first time a key is seen.
    private fun stateFlow(key: LogicalKey): MutableStateFlow<ImagePresentationState> {
        return states.getOrPut(key) {
            MutableStateFlow(ImagePresentationState())
        }
    }

    private fun updateState(
        source: ImageTransferSource,
        update: (ImagePresentationState) -> ImagePresentationState,
    ) {
        synchronized(lock) {
            stateFlow(logicalKey(source)).update(update)
        }
    }

    private fun updateRepresentationState(
        source: ImageTransferSource,
        representation: ImageRepresentation,
        update: (ImageRepresentationState) -> ImageRepresentationState,
    ) {
        synchronized(lock) {
            updateRepresentationStateLocked(logicalKey(source), representation, update)
        }
    }

    // Caller holds the lock; applies the update only to the chosen representation's state.
    private fun updateRepresentationStateLocked(
        logical: LogicalKey,
        representation: ImageRepresentation,
        update: (ImageRepresentationState) -> ImageRepresentationState,
    ) {
        stateFlow(logical).update { state ->
            when (representation) {
                ImageRepresentation.Preview -> state.copy(previewState = update(state.previewState))
                ImageRepresentation.Original -> state.copy(originalState = update(state.originalState))
            }
        }
    }

    // With no stored identity or an equal one, stores the identity and returns true. A differing
    // identity with a new source version purges the image's other transfers and cache, adopts the
    // new identity, resets the state and returns true. A differing identity with the same version
    // is a conflict: everything including this transfer is purged and the attempt counted. The
    // first conflict refreshes the source and requests the preview again, the second marks a
    // conflict, and both return false.
    private suspend fun acceptCanonicalIdentity(
        transfer: Transfer,
        token: Long,
        metadata: PreviewMetadata,
    ): Boolean {
        val identity = CanonicalSourceIdentity(
            metadata.sourceVersion,
            metadata.sourceDigest,
            metadata.sourceSize,
            metadata.sourceMediaType,
        )
        val mismatched = synchronized(lock) {
            // The check runs under the lock, so no cancel can slip in between the check and the
            // identity update.
            requireCurrent(transfer, token)
            val existing = canonicalIdentities[transfer.key.logical]
            if (existing != null && existing != identity) {
                // mismatched holds the new identity only in the same-version case; the other
                // branches yield null and return true.
                if (existing.sourceVersion == identity.sourceVersion) identity else {
                    purgeLogicalEntriesLocked(transfer.key.logical, transfer)
                    canonicalIdentities[transfer.key.logical] = identity
                    stateFlow(transfer.key.logical).value = ImagePresentationState(
                        sourceVersion = identity.sourceVersion,
                        sourceDigest = identity.sourceDigest,
                    )
                    null
                }
            } else {
                canonicalIdentities[transfer.key.logical] = identity
                stateFlow(transfer.key.logical).update {
                    it.copy(
                        sourceVersion = identity.sourceVersion,
                        sourceDigest = identity.sourceDigest,
                    )
                }
                null
            }
        }
        if (mismatched == null) return true
        val refreshKey = transfer.key.logical to identity.sourceVersion
        val attempts = synchronized(lock) {
            val next = (identityRefreshAttempts[refreshKey] ?: 0) + 1
            identityRefreshAttempts[refreshKey] = next
            purgeLogicalEntriesLocked(transfer.key.logical, null)
            canonicalIdentities.remove(transfer.key.logical)
            stateFlow(transfer.key.logical).value = ImagePresentationState()
            next
        }
        if (attempts == 1) {
            try {
                rpc.refreshSource(transfer.source.sessionId)
            } catch (_: Throwable) {
            }
            requestVisiblePreview(transfer.source)
        } else {
            updateRepresentationState(transfer.source, ImageRepresentation.Preview, CanonicalIdentityConflict)
        }
        return false
    }

    // Caller holds the lock. Stops and deletes every transfer of the image except keepTransfer,
    // which is compared by identity. It then deletes every cache row and file of the image,
    // whichever transfer the row belongs to, and rewrites the index.
    private fun purgeLogicalEntriesLocked(logical: LogicalKey, keepTransfer: Transfer?) {
        transfers.values
            .filter { it.key.logical == logical && it !== keepTransfer }
            .toList()
            .forEach { transfer ->
                transfer.active = false
                transfer.token += 1
                transfer.partial?.delete()
                transfer.metadataFile?.delete()
                releaseReservation(transfer)
            }
        transfers.entries.removeAll { (key, transfer) ->
            key.logical == logical && transfer !== keepTransfer
        }
        cacheEntries.values
            .filter { it.sessionId == logical.sessionId && it.fileId == logical.fileId }
            .toList()
            .forEach { entry ->
                File(cacheRoot, entry.fileName).delete()
                File(cacheRoot, File(entry.fileName).nameWithoutExtension + ".meta").delete()
                cacheEntries.remove(entry.id)
            }
        persistCacheIndex()
    }

    // Caller holds the lock. Checks each finalized row of the image whose version matches or is
    // unknown, newest first, comparing the file's length and full sha256 with the row. Verified
    // files fill an empty preview or original slot, restore the identity and refresh the access
    // time. Failing files are deleted with their row. Example: a row with total 50,000 whose file
    // holds 49,000 bytes is deleted.
    private fun hydrateReadyCache(source: ImageTransferSource, state: MutableStateFlow<ImagePresentationState>) {
        var value = state.value
        val logical = logicalKey(source)
        cacheEntries.values
            .filter { !it.partial && it.sessionId == source.sessionId && it.fileId == source.fileId }
            .filter { source.sourceVersion == null || it.sourceVersion == null || it.sourceVersion == source.sourceVersion }
            .sortedByDescending { it.lastAccessAt }
            .forEach { entry ->
                val file = File(cacheRoot, entry.fileName)
                val bytes = file.takeIf { it.isFile && it.length() == entry.total }
                val digest = bytes?.let { sha256(it) }
                if (digest != null && digest == entry.representationDigest) {
                    if (entry.sourceVersion != null && entry.sourceDigest != null &&
                        entry.sourceSize != null && entry.sourceMediaType != null
                    ) {
                        canonicalIdentities[logical] = CanonicalSourceIdentity(
                            entry.sourceVersion,
                            entry.sourceDigest,
                            entry.sourceSize,
                            entry.sourceMediaType,
                        )
                        value = value.copy(
                            sourceVersion = entry.sourceVersion,
                            sourceDigest = entry.sourceDigest,
                        )
                    }
                    val representation = ReadyImageRepresentation(
                        file = file,
                        mediaType = entry.mediaType,
                        size = entry.total,
                        digest = digest,
                        width = entry.width,
                        height = entry.height,
                        cropped = entry.cropped,
                        sourceAnimated = entry.sourceAnimated,
                    )
                    // The newest verified row wins, because a slot that is already filled is kept.
                    value = when (entry.representation) {
                        ImageRepresentation.Preview -> value.copy(
                            preview = value.preview ?: representation,
                        )
                        ImageRepresentation.Original -> value.copy(
                            original = value.original ?: representation,
                        )
                    }
                    cacheEntries[entry.id] = entry.copy(lastAccessAt = nowMillis())
                } else {
                    file.delete()
                    cacheEntries.remove(entry.id)
                }
            }
        // The index is saved before the state is published.
        persistCacheIndex()
        state.value = value
    }

    // Hex sha256 of session, file id, source version, source digest and representation, joined by
    // NUL characters. An unknown identity uses empty strings, so partials started before and after
    // the identity is learned get different names.
    private fun cacheStem(
        logical: LogicalKey,
        representation: ImageRepresentation,
        identity: CanonicalSourceIdentity?,
    ): String {
        return sha256(
            (
                logical.sessionId + "\u0000" + logical.fileId + "\u0000" +
                    (identity?.sourceVersion ?: "") + "\u0000" +
                    (identity?.sourceDigest ?: "") + "\u0000" + representation
            ).toByteArray(Charsets.UTF_8)
        ).removePrefix("sha256:")
    }

    // The length check makes each chunk land directly after the bytes already on disk. The data is
    // synced before return, and the modification time comes from nowMillis.
    private fun appendChunk(file: File, offset: Long, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { random ->
            check(random.length() == offset) { "partial offset mismatch" }
            random.seek(offset)
            random.write(bytes)
            random.fd.sync()
        }
        file.setLastModified(nowMillis())
    }

    // Replaces any existing destination. Where the filesystem cannot move atomically, it falls
    // back to a plain move.
    private fun atomicMove(source: File, destination: File) {
        try {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }


    // Caller holds the lock; reservedBytes is clamped at 0.
    private fun releaseReservation(transfer: Transfer) {
        if (transfer.reservation > 0) {
            reservedBytes = (reservedBytes - transfer.reservation).coerceAtLeast(0)
            transfer.reservation = 0
        }
    }

    // Takes the lock itself. Example: with 10,000 bytes reserved, a 20,000-byte write consumes
    // 10,000 and leaves 0.
    private fun consumeReservation(transfer: Transfer, persistedBytes: Long) = synchronized(lock) {
        val consumed = minOf(transfer.reservation, persistedBytes)
        transfer.reservation -= consumed
        reservedBytes = (reservedBytes - consumed).coerceAtLeast(0)
    }

    // Rows owned by a live transfer are kept even if their expiry has passed. Other expired rows
    // lose their file, their .meta file and the row.
    private fun pruneExpiredPartials() {
        val now = nowMillis()
        cacheEntries.values.filter {
            it.partial && it.resumeExpiryAt != null && it.resumeExpiryAt <= now && transfers.keys.none { key ->
                key.logical.sessionId == it.sessionId && key.logical.fileId == it.fileId && key.representation == it.representation
            }
        }.forEach {
            File(cacheRoot, it.fileName).delete()
            File(cacheRoot, File(it.fileName).nameWithoutExtension + ".meta").delete()
            cacheEntries.remove(it.id)
        }
        persistCacheIndex()
    }
    // Each category is first trimmed to its soft budget, then all remaining finalized files are
    // trimmed to 256 MiB, oldest unpinned first. The running total comes from file lengths, but
    // each eviction subtracts the row's total.
    private fun pruneFinalized() {
        pruneCategory(ImageRepresentation.Original, IMAGE_TRANSFER_ORIGINAL_SOFT_CAP)
        pruneCategory(ImageRepresentation.Preview, IMAGE_TRANSFER_PREVIEW_SOFT_CAP)
        var finishedTotal = finalizedFiles().sumOf { it.length() }
        evictionCandidates().forEach {
            if (finishedTotal <= IMAGE_TRANSFER_FINAL_HARD_CAP) return@forEach
            finishedTotal -= it.total
            deleteCacheEntry(it)
        }
        persistCacheIndex()
    }

    // Example: previews total 70 MiB against a 64 MiB budget, and the oldest unpinned entries are
    // 4 MiB and 3 MiB. Both are deleted (70 → 66 → 63). Pinned or downloading entries count toward
    // the total but cannot be evicted, so the total can stay above the budget.
    private fun pruneCategory(representation: ImageRepresentation, budget: Long) {
        val currentTotal = cacheEntries.values
            .filter { !it.partial && it.representation == representation }
            .sumOf(CacheIndexEntry::total)
        val candidates = evictionCandidates().filter { it.representation == representation }
        val protectedIds = softCapEvictionIds(
            currentTotal,
            candidates.map { it.id to it.total },
            budget,
        )
        candidates.filter { it.id in protectedIds }.forEach(::deleteCacheEntry)
    }

    // Finalized rows whose file still exists.
    private fun finalizedFiles(): List<File> = cacheEntries.values
        .filter { !it.partial }
        .map { File(cacheRoot, it.fileName) }
        .filter(File::isFile)
    // The name is the stem, a hyphen and the bare hex digest, plus ".webp" for previews.
    private fun canonicalFinalFile(logical: LogicalKey, representation: ImageRepresentation, identity: CanonicalSourceIdentity?, resolvedDigest: String): File {
        val safeId = cacheStem(logical, representation, identity)
        val safeHash = resolvedDigest.removePrefix("sha256:")
        val suffix = if (representation == ImageRepresentation.Preview) ".webp" else ""
        return File(cacheRoot, "$safeId-$safeHash$suffix")
    }

    // Caller holds the lock. Rejects negative requests and ones above 256 MiB, prunes first, then
    // checks the partial budget and the whole-cache budget. Example: 40 MiB of .part files, 10 MiB
    // owed to parked partials and 10 MiB reserved leave no room for a 5 MiB request (65 > 64).
    private fun reserve(expected: Long): Boolean {
        if (expected !in 0..IMAGE_TRANSFER_FINAL_HARD_CAP) return false
        pruneExpiredPartials()
        pruneFinalized()
        // Counts every .part file on disk, whether or not it has an index row.
        val currentPartials = cacheRoot.listFiles().orEmpty().filter { it.extension == "part" }.sumOf { it.length() }
        val persistedFuture = persistedFutureReservationBytes()
        // Partial downloads share a 64 MiB budget; the whole cache stays within 256 MiB.
        if (currentPartials + persistedFuture + reservedBytes + expected > IMAGE_TRANSFER_PARTIAL_HARD_CAP) return false
        val finalized = finalizedFiles().sumOf { it.length() }
        if (finalized + currentPartials + persistedFuture + reservedBytes + expected > IMAGE_TRANSFER_FINAL_HARD_CAP) return false
        reservedBytes += expected
        return true
    }

    // Missing bytes of parked resumable partials that no live transfer owns, so a later resume
    // still has room. Example: a total of 1,000,000 with a 300,000-byte file counts 700,000.
    private fun persistedFutureReservationBytes(): Long = cacheEntries.values.asSequence()
        .filter(CacheIndexEntry::persistedFutureReservation)
        .filterNot { entry -> transfers.values.any { it.partial?.name == entry.fileName && it.key.logical.sessionId == entry.sessionId && it.key.logical.fileId == entry.fileId && it.key.representation == entry.representation } }
        .sumOf { (it.total - File(cacheRoot, it.fileName).length()).coerceAtLeast(0) }
    // Writes the .meta properties and syncs them. Preview transfers store all preview fields;
    // originals store only total and media type.
    private fun persistMetadata(transfer: Transfer) {
        val file = transfer.metadataFile ?: return
        val metadata = Properties()
        metadata["representation"] = transfer.key.representation.name
        transfer.previewMetadata?.let {
            metadata["sourceVersion"] = it.sourceVersion; metadata["sourceMediaType"] = it.sourceMediaType; metadata["sourceSize"] = it.sourceSize.toString(); metadata["sourceDigest"] = it.sourceDigest; metadata["previewVersion"] = it.previewVersion; metadata["total"] = it.total.toString(); metadata["mediaType"] = it.mediaType; metadata["width"] = it.width.toString(); metadata["height"] = it.height.toString(); metadata["cropped"] = it.cropped.toString(); metadata["sourceAnimated"] = it.sourceAnimated.toString()
        }
        transfer.originalMetadata?.let { metadata["total"] = it.total.toString(); metadata["mediaType"] = it.mediaType }
        FileOutputStream(file).use { stream ->
            metadata.store(stream, null)
            stream.fd.sync()
        }
    }

    // Runs only when both files exist. Any missing or malformed field deletes both files and
    // clears the metadata, so the transfer starts over at offset 0.
    private fun restoreMetadata(transfer: Transfer) {
        val partial = transfer.partial ?: return
        val metadataFile = transfer.metadataFile ?: return
        if (!partial.isFile || !metadataFile.isFile) return
        runCatching {
            val properties = Properties(); metadataFile.inputStream().use(properties::load)
            when (transfer.key.representation) {
                ImageRepresentation.Preview -> transfer.previewMetadata = PreviewMetadata(properties.getProperty("sourceVersion"), properties.getProperty("sourceMediaType"), properties.getProperty("sourceSize").toLong(), properties.getProperty("sourceDigest"), properties.getProperty("previewVersion"), properties.getProperty("total").toLong(), properties.getProperty("mediaType"), properties.getProperty("width").toInt(), properties.getProperty("height").toInt(), properties.getProperty("cropped").toBooleanStrict(), properties.getProperty("sourceAnimated").toBooleanStrict())
                ImageRepresentation.Original -> transfer.originalMetadata = OriginalMetadata(properties.getProperty("total").toLong(), properties.getProperty("mediaType"))
            }
        }.onFailure { partial.delete(); metadataFile.delete(); transfer.previewMetadata = null; transfer.originalMetadata = null }
    }

    // Returns the most recently used unexpired partial row for the same image and representation.
    // With a known identity, the row's version and digest must also match.
    private fun findResumableEntry(logical: LogicalKey, representation: ImageRepresentation, identity: CanonicalSourceIdentity?): CacheIndexEntry? {
        val now = nowMillis()
        return cacheEntries.values
            .filter {
                it.partial && it.sessionId == logical.sessionId && it.fileId == logical.fileId &&
                    it.representation == representation &&
                    it.resumeExpiryAt != null && it.resumeExpiryAt > now &&
                    (identity == null || it.sourceVersion == identity.sourceVersion && it.sourceDigest == identity.sourceDigest)
            }
            // Originals of "ws_" files without a known source identity are never resumed.
            .filterNot { representation == ImageRepresentation.Original && identity == null && logical.fileId.startsWith("ws_") }
            .maxByOrNull(CacheIndexEntry::lastAccessAt)
    }


    // No row is written without a partial or a known total. Other partial rows for the key lose
    // their files first, then this file's row is inserted or replaced. lastAccessAt is the last
    // progress time, or now if there was none.
    private fun persistPartialEntry(transfer: Transfer) {
        val partial = transfer.partial ?: return
        val total = transferTotal(transfer) ?: return
        synchronized(lock) {
            cacheEntries.values.filter { it.partial && it.sessionId == transfer.key.logical.sessionId && it.fileId == transfer.key.logical.fileId && it.representation == transfer.key.representation && it.fileName != partial.name }.forEach { deleteCacheEntry(it) }
            val identity = transfer.previewMetadata
            val source = transfer.originalMetadata
            val sourceIdentity = transfer.canonicalIdentity
            val id = cacheEntryId(transfer.key.logical, transfer.key.representation, partial.name)
            cacheEntries[id] = CacheIndexEntry(
                id = id,
                sessionId = transfer.key.logical.sessionId,
                fileId = transfer.key.logical.fileId,
                representation = transfer.key.representation,
                sourceVersion = sourceIdentity?.sourceVersion,
                sourceDigest = sourceIdentity?.sourceDigest,
                sourceSize = sourceIdentity?.sourceSize,
                sourceMediaType = sourceIdentity?.sourceMediaType,
                previewVersion = identity?.previewVersion,
                fileName = partial.name,
                mediaType = identity?.mediaType ?: source?.mediaType ?: transfer.source.mediaType,
                total = total,
                representationDigest = null,
                width = identity?.width,
                height = identity?.height,
                cropped = identity?.cropped ?: false,
                sourceAnimated = identity?.sourceAnimated ?: false,
                partial = true,
                resumeExpiryAt = transfer.resumeExpiryAt,
                lastAccessAt = transfer.lastProgressAt.takeIf { it > 0L } ?: nowMillis(),
            )
            persistCacheIndex()
        }
    }

    // Removes every other row for the key, including the partial row of the file that was just
    // moved. The new row records the final file's real length and digest.
    private fun persistFinalEntry(transfer: Transfer, file: File, digest: String) {
        synchronized(lock) {
            cacheEntries.values.filter { it.sessionId == transfer.key.logical.sessionId && it.fileId == transfer.key.logical.fileId && it.representation == transfer.key.representation }.forEach { if (it.fileName != file.name) deleteCacheEntry(it) }
            val identity = transfer.previewMetadata
            val source = transfer.originalMetadata
            val sourceIdentity = transfer.canonicalIdentity
            val id = cacheEntryId(transfer.key.logical, transfer.key.representation, file.name)
            cacheEntries[id] = CacheIndexEntry(
                id = id,
                sessionId = transfer.key.logical.sessionId,
                fileId = transfer.key.logical.fileId,
                representation = transfer.key.representation,
                sourceVersion = sourceIdentity?.sourceVersion,
                sourceDigest = sourceIdentity?.sourceDigest,
                sourceSize = sourceIdentity?.sourceSize,
                sourceMediaType = sourceIdentity?.sourceMediaType,
                previewVersion = identity?.previewVersion,
                fileName = file.name,
                mediaType = identity?.mediaType ?: source?.mediaType ?: transfer.source.mediaType,
                total = file.length(),
                representationDigest = digest,
                width = identity?.width,
                height = identity?.height,
                cropped = identity?.cropped ?: false,
                sourceAnimated = identity?.sourceAnimated ?: false,
                partial = false,
                resumeExpiryAt = null,
                lastAccessAt = nowMillis(),
            )
            persistCacheIndex()
        }
    }

    // Removes at most one row: the first whose file name matches the partial.
    private fun removeCacheEntryForPartial(transfer: Transfer) {
        val partialName = transfer.partial?.name ?: return
        synchronized(lock) {
            cacheEntries.values.firstOrNull { it.fileName == partialName }?.let(::deleteCacheEntry)
            persistCacheIndex()
        }
    }

    // Removes the first row naming this file and rewrites the index.
    private fun removeCacheEntryForFile(file: File) {
        synchronized(lock) {
            cacheEntries.values.firstOrNull { it.fileName == file.name }?.let(::deleteCacheEntry)
            persistCacheIndex()
        }
    }

    // Deterministic per key and file name, so persisting the same file again overwrites its row.
    private fun cacheEntryId(logical: LogicalKey, representation: ImageRepresentation, fileName: String): String =
        sha256("${logical.sessionId}\u0000${logical.fileId}\u0000$representation\u0000$fileName".encodeToByteArray())
            .removePrefix("sha256:")

    // Keys look like entry.<id>.<field>, where the id is the text up to the next dot. Any
    // unreadable or invalid row clears the whole index and deletes its file. The orphan pass in
    // init then deletes every cached file.
    private fun loadCacheIndex() {
        if (!cacheIndexFile.isFile) return
        runCatching {
            val properties = Properties()
            cacheIndexFile.inputStream().use(properties::load)
            properties.stringPropertyNames()
                .filter { it.startsWith("entry.") }
                .map { it.removePrefix("entry.").substringBefore('.') }
                .toSet()
                .forEach { id ->
                    val prefix = "entry.$id."
                    val fileName = properties.getProperty("${prefix}fileName")
                    // fileName must be a bare file name with no directory part; a missing fileName
                    // also fails the load.
                    require(fileName.isNotBlank() && File(fileName).name == fileName)
                    CacheIndexEntry(
                        id = id,
                        sessionId = properties.getProperty("${prefix}sessionId"),
                        fileId = properties.getProperty("${prefix}fileId"),
                        representation = ImageRepresentation.valueOf(properties.getProperty("${prefix}representation")),
                        sourceVersion = properties.getProperty("${prefix}sourceVersion"),
                        sourceDigest = properties.getProperty("${prefix}sourceDigest"),
                        sourceSize = properties.getProperty("${prefix}sourceSize")?.toLong(),
                        sourceMediaType = properties.getProperty("${prefix}sourceMediaType"),
                        previewVersion = properties.getProperty("${prefix}previewVersion"),
                        fileName = fileName,
                        mediaType = properties.getProperty("${prefix}mediaType"),
                        total = properties.getProperty("${prefix}total").toLong(),
                        representationDigest = properties.getProperty("${prefix}representationDigest"),
                        width = properties.getProperty("${prefix}width")?.toInt(),
                        height = properties.getProperty("${prefix}height")?.toInt(),
                        cropped = properties.getProperty("${prefix}cropped").toBooleanStrict(),
                        sourceAnimated = properties.getProperty("${prefix}sourceAnimated").toBooleanStrict(),
                        partial = properties.getProperty("${prefix}partial").toBooleanStrict(),
                        resumeExpiryAt = properties.getProperty("${prefix}resumeExpiryAt")?.toLong(),
                        lastAccessAt = properties.getProperty("${prefix}lastAccessAt").toLong(),
                    // Partial entries stored without an expiry get one derived from their last access.
                    ).let { entry -> if (entry.partial && entry.resumeExpiryAt == null) entry.copy(resumeExpiryAt = entry.lastAccessAt + PartialTransferExpiryMs) else entry }.also { entry ->
                        require(entry.sessionId.isNotBlank() && entry.fileId.isNotBlank() && entry.total >= 0)
                        // All four source fields are set, or none is.
                        require(listOf(entry.sourceVersion, entry.sourceDigest, entry.sourceSize, entry.sourceMediaType).count { it != null }.let { it == 0 || it == 4 })
                        require(entry.sourceSize?.let { it >= 0 } ?: true)
                        require(entry.sourceMediaType?.isNotBlank() ?: true)
                        // Digests must be "sha256:" plus 64 lowercase hex digits, the form sha256
                        // produces.
                        require(entry.sourceDigest?.let { it.matches(Regex("^sha256:[0-9a-f]{64}$")) } ?: true)
                        require(entry.previewVersion?.let { it.matches(Regex("^sha256:[0-9a-f]{64}$")) } ?: true)
                        require(entry.representationDigest?.let { it.matches(Regex("^sha256:[0-9a-f]{64}$")) } ?: true)
                        cacheEntries[id] = entry
                    }
                }
        }.onFailure { cacheEntries.clear(); cacheIndexFile.delete() }
    }

    /**
     * Takes the lock itself: a caller that does not hold it could otherwise race another writer,
     * and two writers would share one temp file.
     */
    private fun persistCacheIndex() = synchronized(lock) {
        val properties = Properties()
        // Null fields are left out, and loadCacheIndex reads them back as null.
        cacheEntries.values.forEach { entry ->
            val prefix = "entry.${entry.id}."
            properties["${prefix}sessionId"] = entry.sessionId
            properties["${prefix}fileId"] = entry.fileId
            properties["${prefix}representation"] = entry.representation.name
            entry.sourceVersion?.let { properties["${prefix}sourceVersion"] = it }
            entry.sourceDigest?.let { properties["${prefix}sourceDigest"] = it }
            entry.sourceSize?.let { properties["${prefix}sourceSize"] = it.toString() }
            entry.sourceMediaType?.let { properties["${prefix}sourceMediaType"] = it }
            entry.previewVersion?.let { properties["${prefix}previewVersion"] = it }
            properties["${prefix}fileName"] = entry.fileName
            properties["${prefix}mediaType"] = entry.mediaType
            properties["${prefix}total"] = entry.total.toString()
            entry.representationDigest?.let { properties["${prefix}representationDigest"] = it }
            entry.width?.let { properties["${prefix}width"] = it.toString() }
            entry.height?.let { properties["${prefix}height"] = it.toString() }
            properties["${prefix}cropped"] = entry.cropped.toString()
            properties["${prefix}sourceAnimated"] = entry.sourceAnimated.toString()
            properties["${prefix}partial"] = entry.partial.toString()
            entry.resumeExpiryAt?.let { properties["${prefix}resumeExpiryAt"] = it.toString() }
            properties["${prefix}lastAccessAt"] = entry.lastAccessAt.toString()
        }
        // Written to a temp file and synced first, then moved over the index. When the move is
        // atomic, a reader sees either the old index or the new one.
        val temp = File(cacheRoot, "${cacheIndexFile.name}.tmp")
        temp.outputStream().use { output ->
            properties.store(output, null)
            output.fd.sync()
        }
        atomicMove(temp, cacheIndexFile)
    }

    // Finalized rows with no ready pin and no live transfer, oldest access first.
    private fun evictionCandidates(): List<CacheIndexEntry> {
        return cacheEntries.values
            .filter { !it.partial }
            .filter { entry ->
                val key = TransferKey(LogicalKey(entry.sessionId, entry.fileId), entry.representation)
                (readyPins[key] ?: 0) == 0 && transfers[key] == null
            }
            .sortedBy { it.lastAccessAt }
    }

    // The caller persists the index afterwards. Deleting a file that is already gone is ignored.
    private fun deleteCacheEntry(entry: CacheIndexEntry) {
        File(cacheRoot, entry.fileName).delete()
        File(cacheRoot, File(entry.fileName).nameWithoutExtension + ".meta").delete()
        cacheEntries.remove(entry.id)
    }

    // Deletes files in the cache directory that no index entry (or the index itself) refers to.
    private fun removeOrphanFiles() {
        // Each row also keeps the name of its .meta companion.
        val knownNames = cacheEntries.values
            .flatMap { entry -> listOf(entry.fileName, File(entry.fileName).nameWithoutExtension + ".meta") }
            .toSet() + setOf(cacheIndexFile.name)
        val files = cacheRoot.listFiles() ?: emptyArray()
        files.filter { it.isFile && !knownNames.contains(it.name) }
            .forEach { it.delete() }
    }

    // Picks a fixed user-facing message for codes -32011, -32012, -32014 and -32601 and for
    // protocol exceptions, with one generic message for everything else.
    internal fun transferFailureMessage(error: Throwable): String {
        return when {
            error is RcpRequestException && error.code == -32011 -> "\u539f\u56fe\u5df2\u4e0d\u53ef\u7528"
            error is RcpRequestException && error.code == -32012 -> "\u539f\u56fe\u8d85\u8fc7\u4f20\u8f93\u4e0a\u9650"
            error is RcpRequestException && error.code == -32014 -> "\u65e0\u6cd5\u751f\u6210\u9884\u89c8"
            error is RcpRequestException && error.code == -32601 -> "Host \u4e0d\u652f\u6301\u56fe\u7247\u9884\u89c8"
            error is RcpPreviewProtocolException -> "Host \u8fd4\u56de\u4e86\u65e0\u6548\u56fe\u7247\u6570\u636e"
            else -> "\u56fe\u7247\u52a0\u8f7d\u5931\u8d25"
        }
    }

}
