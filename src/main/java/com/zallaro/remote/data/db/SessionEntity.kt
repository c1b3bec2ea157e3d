/*
 * Stores one chat session as a row in the Room table "sessions" and builds that row from a
 * SessionSummary. The companion factory copies the summary's fields and adds values the caller
 * supplies.
 */
package com.zallaro.remote.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zallaro.remote.rcp.SessionSummary

/**
 * The lastPreview property is stored in the column lastMessagePreview. Optional fields default to
 * null, and isPlaceholder defaults to false.
 */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey val id: String,
    val title: String?,
    val createdAt: String,
    val updatedAt: String,
    @ColumnInfo(name = "lastMessagePreview") val lastPreview: String?,
    val lifecycle: String? = null,
    val executionStatus: String? = null,
    val activityAt: String? = null,
    val currentModeId: String? = null,
    val toolApprovalMode: String? = null,
    val selectedProviderId: String? = null,
    val selectedModelId: String? = null,
    val reasoningEffort: String? = null,
    val serviceTier: String? = null,
    val projectionVersion: Long? = null,
    val projectId: String? = null,
    val workspaceRootHash: String? = null,
    val rootLabel: String? = null,
    val projectLabel: String? = null,
    val projectKind: String? = null,
    val isPlaceholder: Boolean = false,
) {
    companion object {
        /**
         * The caller always supplies createdAt. The id defaults to summary.id but can be
         * overridden, and projectionVersion and projectId come only from the arguments, null by
         * default.
         */
        fun fromSummary(
            summary: SessionSummary,
            createdAt: String,
            id: String = summary.id,
            projectionVersion: Long? = null,
            projectId: String? = null,
        ): SessionEntity {
            // updatedAt prefers activityAt: a summary with activityAt "B" and updatedAt "A" gets
            // "B" in both updatedAt and activityAt. isPlaceholder is not passed, so rows built
            // here are always false.
            return SessionEntity(
                id = id,
                title = summary.title,
                createdAt = createdAt,
                updatedAt = summary.activityAt ?: summary.updatedAt,
                lastPreview = summary.preview,
                lifecycle = summary.lifecycle,
                executionStatus = summary.executionStatus,
                activityAt = summary.activityAt,
                currentModeId = summary.currentModeId,
                toolApprovalMode = summary.toolApprovalMode,
                selectedProviderId = summary.selectedProviderId,
                selectedModelId = summary.selectedModelId,
                reasoningEffort = summary.reasoningEffort,
                serviceTier = summary.serviceTier,
                projectionVersion = projectionVersion,
                projectId = projectId,
                workspaceRootHash = summary.workspaceRootHash,
                rootLabel = summary.rootLabel,
                projectLabel = summary.projectLabel,
                projectKind = summary.projectKind,
            )
        }
    }
}
