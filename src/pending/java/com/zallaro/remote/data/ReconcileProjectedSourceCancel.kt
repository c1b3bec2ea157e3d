/*
 * Matches grace-job entries of one image and cancels each matching job as it is tested, so
 * removeAll both drops and stops them.
 */
package com.zallaro.remote.data

import kotlinx.coroutines.Job

internal class ReconcileProjectedSourceCancel(
    private val logical: ImageTransferCoordinator.LogicalKey
) : (Map.Entry<ImageTransferCoordinator.TransferKey, Job>) -> Boolean {
    override fun invoke(it: Map.Entry<ImageTransferCoordinator.TransferKey, Job>): Boolean {
        val (key, value) = it
        val matches = key.logical == logical
        if (matches) value.cancel()
        return matches
    }
}
