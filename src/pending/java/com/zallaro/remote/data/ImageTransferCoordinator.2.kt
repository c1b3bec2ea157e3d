package com.zallaro.remote.data

import java.io.File
import java.util.LinkedHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks preview and original transfers per logical image, with a file cache under cacheRoot
 * indexed by index.properties.
 */
class ImageTransferCoordinator(
    private val cacheRoot: File,
    private val rpc: ImageTransferRpc,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        @Volatile
        private var instance: ImageTransferCoordinator? = null
    }

    private val lock = Any()
    private val states = mutableMapOf<LogicalKey, MutableStateFlow<ImagePresentationState>>()
    private val transfers = mutableMapOf<TransferKey, Transfer>()
    private val lanes = mutableMapOf<String, Lane>()
    private val graceJobs = mutableMapOf<TransferKey, Job>()
    private val consumerCounts = mutableMapOf<TransferKey, Int>()
    private val visiblePreviewConsumerCounts = mutableMapOf<ImageTransferSource, Int>()
    private val readyPins = mutableMapOf<TransferKey, Int>()
    private val canonicalIdentities = mutableMapOf<LogicalKey, CanonicalSourceIdentity>()
    private val projectedSources = mutableMapOf<LogicalKey, ImageTransferSource>()
    private val pendingOriginalPriorities = mutableMapOf<LogicalKey, ImageTransferPriority>()
    private val identityRefreshAttempts = mutableMapOf<Pair<LogicalKey, String>, Int>()
    private val previewFallbackLinks = mutableSetOf<Pair<LogicalKey, String>>()
    private var reservedBytes = 0L
    private val cacheEntries = mutableMapOf<String, CacheIndexEntry>()

    // Access-ordered so the least recently used ratio is evicted first.
    private val timelineAspectRatios = LinkedHashMap<ImageTransferSource, TimelineAspectRatio>(512, 0.75f, true)
    // Holds the cache index next to the cached files, so wiping cacheRoot clears both.
    private val cacheIndexFile = File(cacheRoot, "index.properties")

    // The index is loaded before pruning so pruning can see its entries. Orphan removal runs last
    // so it compares files against the pruned index.
    init {
        cacheRoot.mkdirs()
        loadCacheIndex()
        pruneExpiredPartials()
        pruneFinalized()
        removeOrphanFiles()
    }

    fun state(source: ImageTransferSource): StateFlow<ImagePresentationState> {
        // Reconciling happens before locking, and any replacement request happens after the lock
        // is released.
        val (reconciled, replacementNeeded) = reconcileProjectedSource(source)
        val flow = synchronized(lock) {
            stateFlow(logicalKey(reconciled)).also { hydrateReadyCache(reconciled, it) }.asStateFlow()
        }
        if (replacementNeeded) requestReplacement(reconciled)
        return flow
    }

    fun timelineAspectRatio(source: ImageTransferSource): Float? =
        synchronized(lock) { timelineAspectRatios[source]?.value }

    /**
     * Stores a positive, finite ratio unless one is already known; an authoritative ratio
     * replaces a non-authoritative one. Returns the ratio now remembered for [source].
     */
    fun rememberTimelineAspectRatio(source: ImageTransferSource, ratio: Float, authoritative: Boolean = false): Float? =
        synchronized(lock) {
            val existing = timelineAspectRatios[source]
            // Non-finite, zero or negative ratios are ignored. The ratio already known, or null,
            // is returned unchanged.
            if (ratio.isInfinite() || ratio.isNaN() || ratio <= 0f) return@synchronized existing?.value
            if (existing == null || authoritative && !existing.authoritative) {
                timelineAspectRatios[source] = TimelineAspectRatio(ratio, authoritative)
                // Caps the map at 512 entries. With access order, the first key is the least
                // recently read or written.
                while (timelineAspectRatios.size > 512) timelineAspectRatios.remove(timelineAspectRatios.keys.first())
            }
            timelineAspectRatios[source]?.value
        }

    fun supportsPreview(source: ImageTransferSource): Boolean =
        rpc.previewLease(source.sessionId)?.let {
            // Preview needs a lease, and this logical key must not have fallen back for the
            // current link.
            synchronized(lock) { logicalKey(source) to rpc.linkKey(source.sessionId) !in previewFallbackLinks }
        } ?: false

    fun requestVisiblePreview(source: ImageTransferSource) {
        val (reconciled) = reconcileProjectedSource(source)
        val lease = rpc.previewLease(reconciled.sessionId)
        val flow = synchronized(lock) { stateFlow(logicalKey(reconciled)) }
        // With no lease or after a fallback, loading is cleared so the view does not wait on a
        // preview that never starts.
        if (lease == null || !supportsPreview(reconciled)) {
            flow.value = flow.value.copy(previewLoading = false); return
        }
        flow.value = flow.value.copy(previewLoading = true)
        enqueue(reconciled, ImageRepresentation.Preview, ImageTransferPriority.VisiblePreview, lease)
    }

    internal fun acquireVisiblePreviewConsumer(source: ImageTransferSource): ImageTransferSource {
        val (reconciled) = reconcileProjectedSource(source)
        val key = TransferKey(logicalKey(reconciled), ImageRepresentation.Preview)
        synchronized(lock) {
            visiblePreviewConsumerCounts[reconciled] = (visiblePreviewConsumerCounts[reconciled] ?: 0) + 1
            // A visible preview consumer also pins the ready preview. The pin is dropped in
            // releaseVisiblePreviewConsumer together with the count.
            readyPins[key] = (readyPins[key] ?: 0) + 1
        }
        requestVisiblePreview(reconciled)
        return reconciled
    }

    // The source must be the value acquireVisiblePreviewConsumer returned. Counts are keyed by the
    // reconciled source, and this method does not reconcile.
    internal fun releaseVisiblePreviewConsumer(source: ImageTransferSource) {
        val key = TransferKey(logicalKey(source), ImageRepresentation.Preview)
        synchronized(lock) {
            // A release with no matching acquire is ignored, and the preview pin is left as it is.
            // Each release undoes one count and one pin, matching acquire.
            visiblePreviewConsumerCounts[source]?.let {
                if (it <= 1) visiblePreviewConsumerCounts.remove(source) else visiblePreviewConsumerCounts[source] = it - 1
                readyPins[key]?.let { pin -> if (pin <= 1) readyPins.remove(key) else readyPins[key] = pin - 1 }
            }
        }
    }

    internal fun visiblePreviewConsumerCount(source: ImageTransferSource): Int =
        synchronized(lock) { visiblePreviewConsumerCounts[source] ?: 0 }

    internal fun requestBackgroundPreview(source: ImageTransferSource) {
        val (reconciled) = reconcileProjectedSource(source)
        val lease = rpc.previewLease(reconciled.sessionId) ?: return
        enqueue(reconciled, ImageRepresentation.Preview, ImageTransferPriority.BackgroundPreview, lease)
    }

    fun requestOriginal(source: ImageTransferSource) {
        val (reconciled) = reconcileProjectedSource(source)
        val key = logicalKey(reconciled)
        graceJobs.remove(TransferKey(key, ImageRepresentation.Original))?.cancel()
        val lease = rpc.previewLease(reconciled.sessionId)
        val fallback = synchronized(lock) { key to rpc.linkKey(reconciled.sessionId) in previewFallbackLinks }
        // Without a canonical identity yet, the original waits for the preview to resolve it.
        if (lease != null && !fallback && synchronized(lock) { canonicalIdentities[key] } == null) {
            synchronized(lock) {
                pendingOriginalPriorities[key] = ImageTransferPriority.InteractiveOriginal
                // Progress 0 with an unknown total shows the original as started while it waits
                // for the preview to supply the identity.
                updateRepresentationStateLocked(key, ImageRepresentation.Original) { it.copy(transfer = ImageTransferProgress(0, null), failure = null, recoveryMessage = null) }
            }
            requestVisiblePreview(reconciled); return
        }
        enqueue(reconciled, ImageRepresentation.Original, ImageTransferPriority.InteractiveOriginal, rpc.transferLease(reconciled.sessionId))
    }

    fun addInteractiveOriginalConsumer(source: ImageTransferSource) {
        val (reconciled) = reconcileProjectedSource(source)
        val key = TransferKey(logicalKey(reconciled), ImageRepresentation.Original)
        synchronized(lock) {
            consumerCounts[key] = (consumerCounts[key] ?: 0) + 1
            readyPins[key] = (readyPins[key] ?: 0) + 1
            // An interactive original consumer pins both the original and the preview, so the
            // preview stays shown while the original loads.
            readyPins[TransferKey(key.logical, ImageRepresentation.Preview)] = (readyPins[TransferKey(key.logical, ImageRepresentation.Preview)] ?: 0) + 1
        }
        graceJobs.remove(key)?.cancel()
        requestOriginal(reconciled)
    }

    fun acquireReadyPin(source: ImageTransferSource, representation: ImageRepresentation) {
        val key = TransferKey(logicalKey(source), representation)
        synchronized(lock) { readyPins[key] = (readyPins[key] ?: 0) + 1 }
    }

    internal fun interactiveConsumerCount(source: ImageTransferSource): Int =
        synchronized(lock) { consumerCounts[TransferKey(logicalKey(source), ImageRepresentation.Original)] ?: 0 }

    fun releaseReadyPin(source: ImageTransferSource, representation: ImageRepresentation) {
        val key = TransferKey(logicalKey(source), representation)
        synchronized(lock) { readyPins[key]?.let { if (it <= 1) readyPins.remove(key) else readyPins[key] = it - 1 } }
    }

    fun retry(source: ImageTransferSource, representation: ImageRepresentation) {
        val (reconciled) = reconcileProjectedSource(source)
        val key = logicalKey(reconciled)
        synchronized(lock) {
            updateRepresentationStateLocked(key, representation) { it.copy(failure = null, transfer = null, recoveryMessage = null) }
        }
        // Original retries go through requestOriginal so they follow the same canonical-identity
        // wait.
        if (representation == ImageRepresentation.Original) return requestOriginal(reconciled)
        enqueue(reconciled, representation, if (representation == ImageRepresentation.Original) ImageTransferPriority.InteractiveOriginal else ImageTransferPriority.VisiblePreview,
            if (representation == ImageRepresentation.Preview) rpc.previewLease(reconciled.sessionId) else rpc.transferLease(reconciled.sessionId))
    }

    fun cancel(source: ImageTransferSource, representation: ImageRepresentation) {
        val key = TransferKey(logicalKey(source), representation)
        val transfer = synchronized(lock) {
            transfers.remove(key)?.also { it.active = false; it.token++; releaseReservation(it) }
        } ?: return
        // Partial and metadata files are deleted after the lock is released. The reservation was
        // already returned inside it.
        transfer.partial?.delete(); transfer.metadataFile?.delete()
        removeCacheEntryForPartial(transfer)
        updateRepresentationState(source, representation) { it.copy(failure = null, transfer = null, recoveryMessage = "已取消", local = null) }
    }

    /**
     * Drops a file that the presentation pipeline could not decode, marks that
     * specific representation failed, and keeps another representation intact.
     */
    fun rejectDecodedRepresentation(source: ImageTransferSource, representation: ImageRepresentation) {
        synchronized(lock) {
            val flow = stateFlow(logicalKey(source))
            // Returns when that representation has nothing ready. The other representation is
            // never touched.
            val ready = (if (representation == ImageRepresentation.Preview) flow.value.preview else flow.value.original) ?: return
            ready.file.delete()
            removeCacheEntryForFile(ready.file)
            flow.value = when (representation) {
                ImageRepresentation.Preview -> flow.value.copy(preview = null, previewLoading = false, previewState = ImageRepresentationState(failure = ImageTransferFailure(representation, false, "预览解码失败")))
                ImageRepresentation.Original -> flow.value.copy(original = null, originalState = ImageRepresentationState(failure = ImageTransferFailure(representation, true, "原图解码失败")))
            }
        }
    }
}
