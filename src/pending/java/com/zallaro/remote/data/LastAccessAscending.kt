/*
 * Orders cache index entries by lastAccessAt in ascending order, so the least recently accessed
 * entries come first.
 */
package com.zallaro.remote.data

class LastAccessAscending<T> : Comparator<ImageTransferCoordinator.CacheIndexEntry> {
    override fun compare(a: ImageTransferCoordinator.CacheIndexEntry, b: ImageTransferCoordinator.CacheIndexEntry): Int =
        compareValues(a.lastAccessAt, b.lastAccessAt)
}
