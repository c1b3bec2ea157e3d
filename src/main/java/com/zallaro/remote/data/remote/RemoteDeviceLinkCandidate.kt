/*
 * Pairs a link target with its online flag and sort keys.
 */
package com.zallaro.remote.data.remote

internal data class RemoteDeviceLinkCandidate(
    val target: RemoteDeviceLinkTarget,
    val online: Boolean,
    val projectKind: String?,
    val updatedAt: String?
)
