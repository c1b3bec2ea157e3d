package com.zallaro.remote.data

import com.zallaro.remote.rcp.ValidatedImagePreviewChunk
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ImageTransferCoordinator(
    private val cacheRoot: File,
    private val rpc: ImageTransferRpc,
    private val scope: CoroutineScope,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()
    private val states = mutableMapOf<LogicalKey, MutableStateFlow<ImagePresentationState>>()
    private val transfers = mutableMapOf<TransferKey, Transfer>()
    private val canonicalIdentities = mutableMapOf<LogicalKey, CanonicalSourceIdentity>()
    private val identityRefreshAttempts = mutableMapOf<Pair<LogicalKey, String>, Int>()
    private val cacheEntries = mutableMapOf<String, CacheIndexEntry>()

    private fun pauseTransfer(transfer: Transfer, reason: String) {
        // A paused partial stays resumable for 24 hours.
        val expiry = transfer.resumeExpiryAt ?: (nowMillis() + 86_400_000L)
        synchronized(lock) {
            transfers.remove(transfer.key)
            transfer.active = false
            // Bumping the token makes any response still in flight for this transfer fail
            // requireCurrent, even if the same Transfer object is later reused.
            transfer.token += 1
            transfer.resumeExpiryAt = expiry
            releaseReservation(transfer)
            persistPartialEntry(transfer)
            updateRepresentationStateLocked(
                transfer.key.logical,
                transfer.key.representation,
            ) { current ->
                current.copy(
                    phase = ImageTransferPhase.PAUSED,
                    errorReason = reason,
                    activeToken = null,
                    retryAfterMillis = expiry,
                )
            }
        }
        schedulePartialExpiry(transfer.key, expiry)
    }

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
            ) { current ->
                current.copy(
                    phase = ImageTransferPhase.FAILED,
                    errorReason = image_transfer_failed(
                        error.message ?: error.javaClass.simpleName
                    ),
                    activeToken = null,
                    retryAfterMillis = expiry,
                )
            }
        }
        schedulePartialExpiry(transfer.key, expiry)
    }

    private fun schedulePartialExpiry(transferKey: TransferKey, expiry: Long) {
        scope.launch {
            // If the expiry has already passed, the delay is clamped to zero and cleanup runs at
            // once.
            delay((expiry - nowMillis()).coerceAtLeast(0L))
            cleanupPartial(transferKey)
        }
    }

    private fun disablePreviewForLink(linkKey: String) {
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
                ) { current ->
                    current.copy(
                        phase = ImageTransferPhase.DEGRADED,
                        errorReason = image_preview_transport_unavailable(),
                        activeToken = null,
                    )
                }
                // The degraded preview does not require a restart, so any pending restart flag is
                // cleared.
                stateFlow(transfer.key.logical).update {
                    it.copy(restartRequired = false)
                }
            }
            // Removal happens after the loop, because the loop iterates a filtered copy of the
            // transfers.
            transfers.entries.removeAll { (key, transfer) ->
                transfer.linkKey == linkKey && key.representation == ImageRepresentation.Preview
            }
        }
    }

    private fun requireCurrent(transfer: Transfer, token: Long) {
        val active = synchronized(lock) {
            // A transfer is current only if it is active, its token matches, and this exact
            // instance is still the one mapped under its key. A replaced transfer with the same
            // key is therefore stale.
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

    internal fun transferTotal(transfer: Transfer): Long? {
        // Total is taken from preview metadata first, then original metadata, then the source
        // size. It is null if none is known.
        return transfer.previewMetadata?.total
            ?: transfer.originalMetadata?.total
            ?: transfer.source.size
    }

    private fun logicalKey(source: ImageTransferSource): LogicalKey {
        return LogicalKey(source.sessionId, source.fileId)
    }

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

    /**
     * The caller must already hold lock. stateFlow's getOrPut on a plain map is not thread-safe.
     */
    internal fun updateRepresentationStateLocked(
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
            // Throws if the transfer went stale; the exception leaves this method without
            // recording any identity.
            requireCurrent(transfer, token)
            val existing = canonicalIdentities[transfer.key.logical]
            if (existing != null && existing != identity) {
                // If the identity differs but the sourceVersion is the same, the digest, size or
                // media type changed under one version. That is returned as a conflict. A new
                // sourceVersion instead purges every other transfer and cache entry and adopts the
                // new identity.
                if (existing.sourceVersion == identity.sourceVersion) identity else {
                    purgeLogicalEntriesLocked(transfer.key.logical, transfer)
                    canonicalIdentities[transfer.key.logical] = identity
                    stateFlow(transfer.key.logical).value = ImagePresentationState(
                        restartRequired = true,
                        sourceVersion = identity.sourceVersion,
                        sourceDigest = identity.sourceDigest,
                    )
                    null
                }
            } else {
                // The first identity seen for this logical key, or an equal one, is adopted
                // without purging anything.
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
        // True means the caller may keep using this transfer's data; false means it was discarded.
        if (mismatched == null) return true
        // Refresh attempts are counted per logical key and sourceVersion. Only the first conflict
        // triggers a refresh and a new preview request. Any later conflict for the same version
        // leaves the preview FAILED.
        val refreshKey = transfer.key.logical to identity.sourceVersion
        val attempts = synchronized(lock) {
            val next = (identityRefreshAttempts[refreshKey] ?: 0) + 1
            identityRefreshAttempts[refreshKey] = next
            // Passing null keeps nothing, so the current transfer is purged as well.
            purgeLogicalEntriesLocked(transfer.key.logical, null)
            canonicalIdentities.remove(transfer.key.logical)
            stateFlow(transfer.key.logical).value = ImagePresentationState(
                restartRequired = true,
            )
            next
        }
        if (attempts == 1) {
            try {
                rpc.refreshSource(transfer.source.sessionId)
            } catch (_: Throwable) {
            }
            requestVisiblePreview(transfer.source)
        } else {
            updateRepresentationState(transfer.source, ImageRepresentation.Preview) {
                it.copy(phase = ImageTransferPhase.FAILED, errorReason = image_canonical_identity_conflict())
            }
        }
        return false
    }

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

    /**
     * This method does not take lock itself, yet it mutates canonicalIdentities and cacheEntries,
     * which are otherwise guarded by lock.
     */
    private fun hydrateReadyCache(source: ImageTransferSource, state: MutableStateFlow<ImagePresentationState>) {
        var value = state.value
        val logical = logicalKey(source)
        cacheEntries.values
            .filter { !it.partial && it.sessionId == source.sessionId && it.fileId == source.fileId }
            .filter { source.sourceVersion == null || it.sourceVersion == null || it.sourceVersion == source.sourceVersion }
            .sortedByDescending { it.lastUsedAt }
            .forEach { entry ->
                val file = File(cacheRoot, entry.fileName)
                // The length is checked before hashing. A file of the wrong size, or one whose
                // digest differs, is deleted together with its index entry.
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
                        total = entry.total,
                        digest = digest,
                        width = entry.width,
                        height = entry.height,
                        cropped = entry.cropped,
                        sourceAnimated = entry.sourceAnimated,
                    )
                    value = when (entry.representation) {
                        ImageRepresentation.Preview -> value.copy(
                            preview = value.preview ?: representation,
                        )
                        ImageRepresentation.Original -> value.copy(
                            original = value.original ?: representation,
                        )
                    }
                    cacheEntries[entry.id] = entry.copy(lastUsedAt = nowMillis())
                } else {
                    file.delete()
                    cacheEntries.remove(entry.id)
                }
            }
        persistCacheIndex()
        state.value = value
    }

    private fun cacheStem(
        logical: LogicalKey,
        representation: ImageRepresentation,
        identity: CanonicalSourceIdentity?,
    ): String {
        // NUL separators keep the fields from running together, so ("ab","c") and ("a","bc") hash
        // differently. A missing identity contributes empty fields.
        return sha256(
            (
                logical.sessionId + "\u0000" + logical.fileId + "\u0000" +
                    (identity?.sourceVersion ?: "") + "\u0000" +
                    (identity?.sourceDigest ?: "") + "\u0000" + representation
            ).toByteArray(Charsets.UTF_8)
        ).removePrefix("sha256:")
    }

    private fun appendChunk(file: File, offset: Long, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        RandomAccessFile(file, "rw").use { random ->
            check(random.length() == offset) { "partial offset mismatch" }
            random.seek(offset)
            random.write(bytes)
            // The bytes are synced to storage before returning, so the file length matches what is
            // durable.
            random.fd.sync()
        }
        file.setLastModified(nowMillis())
    }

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

}
