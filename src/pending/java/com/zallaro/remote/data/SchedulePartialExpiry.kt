/*
 * Suspends until the partial's expiry, waiting at least 1 ms, then works under the lock. It stops
 * and deletes the transfer only if its resumeExpiryAt still equals this expiry. It removes every
 * partial cache row of the key stored with that expiry. A transfer whose expiry changed keeps its
 * state; otherwise the representation state is reset. The index is then rewritten, all inside the
 * caller's coroutine.
 */
package com.zallaro.remote.data

import kotlinx.coroutines.delay

internal suspend fun ImageTransferCoordinator.schedulePartialExpiry(expiry: Long, key: ImageTransferCoordinator.TransferKey) {
        delay((expiry - nowMillis()).coerceAtLeast(1L))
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
            for (entry in cacheEntries.values.filter {
                it.partial && it.sessionId == key.logical.sessionId && it.fileId == key.logical.fileId &&
                    it.representation == key.representation && it.resumeExpiryAt == expiry
            }) deleteCacheEntry(entry)
            if (transfer == null || transfer.resumeExpiryAt == expiry) {
                updateRepresentationStateLocked(key.logical, key.representation, PartialExpiryReset)
            }
            persistCacheIndex()
        }
    }
