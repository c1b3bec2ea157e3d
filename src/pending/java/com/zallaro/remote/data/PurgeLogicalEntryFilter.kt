/*
 * Matches transfer-map entries belonging to one image, except the kept transfer, which is compared
 * by identity rather than equality, as purgeLogicalEntriesLocked does.
 */
package com.zallaro.remote.data

internal class PurgeLogicalEntryFilter(
    private val logical: ImageTransferCoordinator.LogicalKey,
    private val keepTransfer: ImageTransferCoordinator.Transfer
) : (MutableMap.MutableEntry<ImageTransferCoordinator.TransferKey, ImageTransferCoordinator.Transfer>) -> Boolean {
    override fun invoke(it: MutableMap.MutableEntry<ImageTransferCoordinator.TransferKey, ImageTransferCoordinator.Transfer>): Boolean {
        return it.key.logical == logical && it.value !== keepTransfer
    }
}
