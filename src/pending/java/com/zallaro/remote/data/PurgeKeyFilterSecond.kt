/*
 * Same session-id test as the other key filters: true when purgeMatches accepts the key's logical
 * sessionId for this scope.
 */
package com.zallaro.remote.data

internal class PurgeKeyFilterSecond(private val scope: ImageTransferPurgeScope) : kotlin.jvm.internal.Lambda<Boolean>(1), Function1<ImageTransferCoordinator.TransferKey, Boolean> {
    override fun invoke(it: ImageTransferCoordinator.TransferKey): Boolean = ImageTransferCoordinator.purgeMatches(scope, it.logical.sessionId)
}
