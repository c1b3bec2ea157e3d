/*
 * Predicate that keeps cache index entries whose partial flag is true and rejects all others.
 */
package com.zallaro.remote.data

internal object PartialEntryFilter : kotlin.jvm.internal.Lambda<Boolean>(1), Function1<ImageTransferCoordinator.CacheIndexEntry, Boolean> {
    override fun invoke(it: ImageTransferCoordinator.CacheIndexEntry): Boolean = it.partial
}
