/*
 * Manages an on-disk image cache under one root directory. It tracks live transfers, an index of
 * partial and finished entries, and a count of reserved bytes. Before granting space, reserve
 * prunes expired partials and trims finished files to their budgets, then checks both limits.
 * Partial transfers keep a Properties file beside their data so metadata can be restored on
 * resume.
 */
package com.zallaro.remote.data

import java.io.File
import java.io.FileOutputStream
import java.util.Properties

class ImageTransferCoordinator private constructor(
    private val cacheRoot: File,
    internal val nowMillis: () -> Long,
) {
    /**
     * Monitor held by consumeReservation while it updates reservedBytes and a transfer's
     * reservation.
     */
    internal val lock = Any()

    internal val transfers = mutableMapOf<TransferKey, Transfer>()

    /**
     * Returns a transfer's whole outstanding reservation to the pool. Zeroing the field makes a
     * second call do nothing, and the floor keeps reservedBytes from going negative.
     */
    internal fun releaseReservation(transfer: Transfer) {
        if (transfer.reservation > 0) {
            reservedBytes = (reservedBytes - transfer.reservation).coerceAtLeast(0)
            transfer.reservation = 0
        }
    }

    /**
     * Releases only what was persisted. For example, a reservation of 10 000 and persistedBytes of
     * 4 000 leaves 6 000 on the transfer and lowers reservedBytes by 4 000.
     */
    private fun consumeReservation(transfer: Transfer, persistedBytes: Long) = synchronized(lock) {
        val consumed = minOf(transfer.reservation, persistedBytes)
        transfer.reservation -= consumed
        reservedBytes = (reservedBytes - consumed).coerceAtLeast(0)
    }

    /**
     * Keyed by entry id. It comes from the index file when there is one, else from the legacy
     * index re-keyed by id, else it starts empty.
     */
    internal val cacheEntries = cacheIndexFile()?.let(::loadCacheIndex)
        ?: loadLegacyCacheIndex()?.values?.associateBy { it.id }?.toMutableMap()
        ?: mutableMapOf()

    /**
     * Removes partials whose expiry is at or before now, together with their data and sibling
     * ".meta" files. An entry is skipped if a live transfer key matches its session, file and
     * representation. The index is persisted even when nothing was removed.
     */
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
    /**
     * Applies the per-representation budgets first. Then, in candidate order, it deletes entries
     * until finished files total at most 256 MiB. The running total subtracts each entry's indexed
     * total, not its file length.
     */
    private fun pruneFinalized() {
        pruneCategory(ImageRepresentation.Original, 192L * 1024 * 1024)
        pruneCategory(ImageRepresentation.Preview, 64L * 1024 * 1024)
        var finishedTotal = finalizedFiles().sumOf { it.length() }
        evictionCandidates().forEach {
            if (finishedTotal <= 256L * 1024 * 1024) return@forEach
            finishedTotal -= it.total
            deleteCacheEntry(it)
        }
        persistCacheIndex()
    }

    /**
     * Sums the indexed totals of finished entries of one representation and deletes whichever
     * candidates softCapEvictionIds returns.
     */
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

    /**
     * Entries whose path is not a regular file are left out.
     */
    private fun finalizedFiles(): List<File> = cacheEntries.values
        .filter { !it.partial }
        .map { File(cacheRoot, it.fileName) }
        .filter(File::isFile)
    /**
     * For an original with digest "sha256:ab12", the name is the stem followed by "-ab12";
     * previews also get ".webp".
     */
    private fun canonicalFinalFile(logical: LogicalKey, representation: ImageRepresentation, identity: CanonicalSourceIdentity, resolvedDigest: String): File {
        val safeId = cacheStem(logical, representation, identity)
        val safeHash = resolvedDigest.removePrefix("sha256:")
        val suffix = if (representation == ImageRepresentation.Preview) ".webp" else ""
        return File(cacheRoot, "$safeId-$safeHash$suffix")
    }

    /**
     * Bytes promised to transfers but not yet written.
     */
    private var reservedBytes = 0L
    /**
     * Rejects sizes outside 0 to 256 MiB. Partial usage is ".part" files on disk, plus bytes still
     * owed to persisted entries, plus outstanding reservations. For example, 40 MiB of parts and
     * 20 MiB reserved leaves room for at most 4 MiB.
     */
    private fun reserve(expected: Long): Boolean {
        if (expected !in 0..256L * 1024 * 1024) return false
        pruneExpiredPartials()
        pruneFinalized()
        val currentPartials = cacheRoot.listFiles().orEmpty().filter { it.extension == "part" }.sumOf { it.length() }
        val persistedFuture = persistedFutureReservationBytes()
        // Partial downloads share a 64 MiB budget; the whole cache stays within 256 MiB.
        if (currentPartials + persistedFuture + reservedBytes + expected > 64L * 1024 * 1024) return false
        val finalized = finalizedFiles().sumOf { it.length() }
        if (finalized + currentPartials + persistedFuture + reservedBytes + expected > 256L * 1024 * 1024) return false
        reservedBytes += expected
        return true
    }

    /**
     * Counts the bytes still missing (total minus current file length, never below zero) for
     * flagged entries that no live transfer is writing.
     */
    private fun persistedFutureReservationBytes(): Long = cacheEntries.values.asSequence()
        .filter(CacheIndexEntry::persistedFutureReservation)
        .filterNot { entry -> transfers.values.any { it.partial?.name == entry.fileName && it.key.logical.sessionId == entry.sessionId && it.key.logical.fileId == entry.fileId && it.key.representation == entry.representation } }
        .sumOf { (it.total - File(cacheRoot, it.fileName).length()).coerceAtLeast(0) }
    /**
     * Syncing the descriptor puts the record on disk before returning. If both metadata objects
     * are set, the original's "total" and "mediaType" overwrite the preview's.
     */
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

    /**
     * A missing or malformed property (a failed toLong, toInt or strict boolean parse) deletes
     * both files and clears both metadata fields, so the transfer starts from scratch.
     */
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

    /**
     * Chooses the most recently accessed unexpired partial for this session, file and
     * representation. When an identity is given, its version and digest must also match.
     */
    private fun findResumableEntry(logical: LogicalKey, representation: ImageRepresentation, identity: CanonicalSourceIdentity?): CacheIndexEntry? {
        val now = nowMillis()
        return cacheEntries.values
            .filter {
                it.partial && it.sessionId == logical.sessionId && it.fileId == logical.fileId &&
                    it.representation == representation &&
                    it.resumeExpiryAt != null && it.resumeExpiryAt > now &&
                    (identity == null || it.sourceVersion == identity.version && it.sourceDigest == identity.digest)
            }
            // Originals of "ws_" files without a known source identity are never resumed.
            .filterNot { representation == ImageRepresentation.Original && identity == null && logical.fileId.startsWith("ws_") }
            .maxByOrNull(CacheIndexEntry::lastAccessAt)
    }

}
