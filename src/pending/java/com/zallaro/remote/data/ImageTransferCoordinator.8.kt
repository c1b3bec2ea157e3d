package com.zallaro.remote.data

import java.io.File
import java.util.Properties

/**
 * 24 h = 86,400,000 ms. It is applied on load to partial entries that were stored without a resume
 * expiry.
 */
private const val PartialTransferExpiryMs = 24L * 60L * 60L * 1000L

class ImageTransferCoordinator internal constructor(
    private val cacheRoot: File,
    internal val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Guards cacheEntries and writes to the index file.
     */
    internal val lock = Any()
    internal val cacheEntries = mutableMapOf<String, CacheIndexEntry>()
    private val cacheIndexFile = File(cacheRoot, "transfer-index.properties")

    private fun persistPartialEntry(transfer: Transfer) {
        // Nothing is recorded unless there is a partial file and its total size is known.
        val partial = transfer.partial ?: return
        val total = transferTotal(transfer) ?: return
        synchronized(lock) {
            // At most one partial entry is kept per session, file and representation. Older
            // partials under another file name are removed, and final entries are left alone.
            cacheEntries.values.filter { it.partial && it.sessionId == transfer.key.logical.sessionId && it.fileId == transfer.key.logical.fileId && it.representation == transfer.key.representation && it.fileName != partial.name }.forEach { deleteCacheEntry(it) }
            val identity = transfer.previewMetadata
            val source = transfer.originalMetadata
            val sourceIdentity = transfer.canonicalIdentity
            val id = cacheEntryId(transfer.key.logical, transfer.key.representation, partial.name)
            // lastAccessAt uses the last progress time when it is positive, otherwise the current
            // time.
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

    private fun persistFinalEntry(transfer: Transfer, file: File, digest: String) {
        synchronized(lock) {
            // A final entry replaces every entry for this session, file and representation,
            // partial or final, that names a different file. One with the same name is overwritten
            // through its identical id.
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

    private fun removeCacheEntryForPartial(transfer: Transfer) {
        val partialName = transfer.partial?.name ?: return
        synchronized(lock) {
            // Only the first entry with this file name is removed, and the index is rewritten even
            // when none matched.
            cacheEntries.values.firstOrNull { it.fileName == partialName }?.let(::deleteCacheEntry)
            persistCacheIndex()
        }
    }

    private fun removeCacheEntryForFile(file: File) {
        synchronized(lock) {
            cacheEntries.values.firstOrNull { it.fileName == file.name }?.let(::deleteCacheEntry)
            persistCacheIndex()
        }
    }

    /**
     * The fields are joined with NUL separators so that different tuples cannot hash alike by
     * shifting text between fields. The "sha256:" prefix is stripped so the id is bare hex with no
     * '.', which the loader needs because it splits "entry.<id>.<field>" at the first dot.
     */
    private fun cacheEntryId(logical: LogicalKey, representation: ImageRepresentation, fileName: String): String =
        sha256("${logical.sessionId}\u0000${logical.fileId}\u0000$representation\u0000$fileName".encodeToByteArray())
            .removePrefix("sha256:")

    private fun loadCacheIndex() {
        if (!cacheIndexFile.isFile) return
        // Any bad entry discards the whole index and deletes its file, not just that entry. This
        // covers a missing required key, an unknown representation, a non-numeric or non-boolean
        // value, or a failed require. Entries already loaded are cleared too, so the cache starts
        // empty.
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
                    // The file name must be a bare name with no directory part, so it always
                    // refers to a file directly inside the cache directory.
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
                        // Source identity is all-or-nothing: version, digest, size and media type
                        // are either all present or all absent.
                        require(listOf(entry.sourceVersion, entry.sourceDigest, entry.sourceSize, entry.sourceMediaType).count { it != null }.let { it == 0 || it == 4 })
                        require(entry.sourceSize?.let { it >= 0 } ?: true)
                        require(entry.sourceMediaType?.isNotBlank() ?: true)
                        // Digests must be "sha256:" followed by exactly 64 lowercase hex digits.
                        require(entry.sourceDigest?.let { it.matches(Regex("^sha256:[0-9a-f]{64}$")) } ?: true)
                        require(entry.previewVersion?.let { it.matches(Regex("^sha256:[0-9a-f]{64}$")) } ?: true)
                        require(entry.representationDigest?.let { it.matches(Regex("^sha256:[0-9a-f]{64}$")) } ?: true)
                        cacheEntries[id] = entry
                    }
                }
        }.onFailure { cacheEntries.clear(); cacheIndexFile.delete() }
    }

    /**
     * This does not take the lock itself, so callers must hold lock, as every caller in this class
     * does.
     */
    internal fun persistCacheIndex() {
        val properties = Properties()
        // Null optional fields are left out, and loading reads an absent key back as null.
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
        val temp = File(cacheRoot, "${cacheIndexFile.name}.tmp")
        temp.outputStream().use { output ->
            properties.store(output, null)
            output.fd.sync()
        }
        // The index is written to a temp file and synced to disk before it is moved over the real
        // index. A crash mid-write therefore never leaves a truncated index file in place.
        atomicMove(temp, cacheIndexFile)
    }
}
