/*
 * Returns true when the pair's image session falls within the given purge scope, by calling
 * purgeMatches.
 */
package com.zallaro.remote.data

import kotlin.Pair

internal class PurgeSessionMatchSecond(
    private val scope: ImageTransferPurgeScope
) : (Pair<ImageTransferCoordinator.LogicalKey, String>) -> Boolean {
    override fun invoke(it: Pair<ImageTransferCoordinator.LogicalKey, String>): Boolean {
        return purgeMatches(scope, it.first.sessionId)
    }
}
