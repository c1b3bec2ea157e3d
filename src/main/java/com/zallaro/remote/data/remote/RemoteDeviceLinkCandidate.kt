package com.zallaro.remote.data.remote

private data class RemoteDeviceLinkCandidate(
    val target: RemoteDeviceLinkTarget,
    val online: Boolean,
    val projectKind: String?,
    val updatedAt: String?
)
