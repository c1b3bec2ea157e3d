package com.zallaro.remote.remote

data class RemoteProjectUi(
    val id: String,
    val computerId: String,
    val endpointId: String,
    val name: String,
    val rootLabel: String,
    val workspaceRootHash: String?,
    val projectKind: String?,
    val hostPublicKey: String,
    val status: String,
    val sessionCount: Int,
    val updatedAt: String?,
    val hasLiveConnection: Boolean = false,
    val sessions: List<RemoteSessionUi>,
    val sessionsLoaded: Boolean,
) {
    /**
     * True only when status is exactly "online"; any other value, including different casing,
     * counts as offline.
     */
    val online: Boolean get() = status == "online"
}
