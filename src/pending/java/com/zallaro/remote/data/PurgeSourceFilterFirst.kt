/*
 * Predicate on transfer sources that is true when purgeMatches accepts this scope and the source's
 * own sessionId.
 */
package com.zallaro.remote.data

internal class PurgeSourceFilterFirst(private val scope: ImageTransferPurgeScope) : kotlin.jvm.internal.Lambda<Boolean>(1), Function1<ImageTransferSource, Boolean> {
    override fun invoke(it: ImageTransferSource): Boolean = ImageTransferCoordinator.purgeMatches(scope, it.sessionId)
}
