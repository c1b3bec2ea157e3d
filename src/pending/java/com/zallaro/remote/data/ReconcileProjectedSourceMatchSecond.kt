/*
 * Returns true when the pair's first element equals the given image key; the second element is
 * ignored.
 */
package com.zallaro.remote.data

import kotlin.Pair

internal class ReconcileProjectedSourceMatchSecond(
    private val logical: ImageTransferCoordinator.LogicalKey
) : (Pair<ImageTransferCoordinator.LogicalKey, String>) -> Boolean {
    override fun invoke(it: Pair<ImageTransferCoordinator.LogicalKey, String>): Boolean {
        return it.first == logical
    }
}
