/*
 * Holds one remote session's display data: ids, status strings, optional labels and preview, and
 * an unread flag that defaults to false.
 */
package com.zallaro.remote.remote

data class RemoteSessionUi(
    val id: String,
    val projectId: String,
    val endpointId: String,
    val title: String,
    val lifecycle: String,
    val executionStatus: String,
    val updatedAt: String,
    val workspaceRootHash: String?,
    val rootLabel: String?,
    val projectLabel: String?,
    val projectKind: String?,
    val activityAt: String?,
    val preview: String?,
    val hasUnread: Boolean = false,
) {
    /**
     * True only when lifecycle is exactly "archived"; the comparison is case-sensitive.
     */
    val archived: Boolean get() = lifecycle == "archived"
}
