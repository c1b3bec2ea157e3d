/*
 * Predicate over transfer map entries that selects an entry only when its transfer has the given
 * linkKey and its key is for the Preview representation.
 */
package com.zallaro.remote.data

internal class MatchesPreviewLink(private val linkKey: String) : kotlin.jvm.internal.Lambda<Boolean>(1), Function1<Map.Entry<ImageTransferCoordinator.TransferKey, ImageTransferCoordinator.Transfer>, Boolean> {
    override fun invoke(it: Map.Entry<ImageTransferCoordinator.TransferKey, ImageTransferCoordinator.Transfer>): Boolean =
        it.value.linkKey == linkKey && it.key.representation == ImageRepresentation.Preview
}
