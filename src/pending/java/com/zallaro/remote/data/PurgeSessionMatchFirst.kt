/*
 * Returns true when the session of the pair's image falls within the given purge scope, by calling
 * purgeMatches.
 */
package com.zallaro.remote.data

import kotlin.Pair

internal class PurgeSessionMatchFirst(
    private val scope: ImageTransferPurgeScope
) : (Pair<ImageTransferCoordinator.LogicalKey, String>) -> Boolean {
    override fun invoke(it: Pair<ImageTransferCoordinator.LogicalKey, String>): Boolean {
        return purgeMatches(scope, it.first.sessionId)
    }
}
