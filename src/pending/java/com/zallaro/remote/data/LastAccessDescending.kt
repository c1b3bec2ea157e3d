/*
 * Swaps the arguments to compareValues, which orders cache index entries by lastAccessAt with the
 * most recently accessed entries first.
 */
package com.zallaro.remote.data

class LastAccessDescending<T> : Comparator<ImageTransferCoordinator.CacheIndexEntry> {
    override fun compare(a: ImageTransferCoordinator.CacheIndexEntry, b: ImageTransferCoordinator.CacheIndexEntry): Int =
        compareValues(b.lastAccessAt, a.lastAccessAt)
}
