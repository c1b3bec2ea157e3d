/*
 * Filters key-to-job entries by whether the purge scope covers the key's logical session id, using
 * the coordinator's shared purgeMatches test. The match depends only on that session id.
 */
package com.zallaro.remote.data

import kotlinx.coroutines.Job

internal class PurgeJobFilter(private val scope: ImageTransferPurgeScope) : kotlin.jvm.internal.Lambda<Boolean>(1), Function1<Map.Entry<ImageTransferCoordinator.TransferKey, Job>, Boolean> {
    // Besides filtering, cancels the job of every matching transfer.
    override fun invoke(it: Map.Entry<ImageTransferCoordinator.TransferKey, Job>): Boolean =
        ImageTransferCoordinator.purgeMatches(scope, it.key.logical.sessionId).also { match -> if (match) it.value.cancel() }
}
