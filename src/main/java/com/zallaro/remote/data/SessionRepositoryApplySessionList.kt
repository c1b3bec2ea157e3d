/*
 * Merges remote session summaries into the local session cache. Each summary becomes a row keyed
 * by its cache id, unless its stored row's projection version is stale, and fields the summary
 * lacks are taken from the existing row. Overlay rows from the repository are built the same way
 * and upserted together with these rows. Replacing a snapshot under a known version then deletes
 * rows under the scope prefix that this batch did not supply. Rows under the prefix are read
 * before any write and again after the deletes, to find which ones vanished.
 */
package com.zallaro.remote.data

import com.zallaro.remote.data.db.SessionEntity
import com.zallaro.remote.rcp.SessionSummary

internal class SessionRepositoryApplySessionList(
    private val replaceSnapshot: Boolean,
    private val projectionVersion: Long?,
    private val computerId: String?,
    private val projectId: String?,
    private val endpointId: String?,
    private val entries: List<SessionSummary>,
    private val repository: SessionRepository,
) {
    // Returns the ids of previously cached rows that no longer exist after the snapshot was applied.
    suspend operator fun invoke(): List<String> {
        // A scope is chosen only for a snapshot replacement with a version. It is the project
        // prefix when both ids are non-blank, the computer prefix when only computerId is
        // non-blank, otherwise the endpoint prefix, or null when there is no endpoint id.
        val endpointPrefix =
            if (replaceSnapshot && projectionVersion != null) {
                when {
                    !computerId.isNullOrBlank() && !projectId.isNullOrBlank() ->
                        remoteSessionProjectCachePrefix(computerId, projectId)
                    !computerId.isNullOrBlank() -> remoteSessionComputerCachePrefix(computerId)
                    else -> endpointId?.let(::remoteSessionEndpointCachePrefix)
                }
            } else {
                null
            }
        // These rows must be read before any write. Rows newer than the incoming version are left
        // out because the deletes reach only rows up to that version. A prefix exists only when
        // projectionVersion is non-null, so requireNotNull holds.
        val previousEndpointRows =
        endpointPrefix
            ?.let { repository.sessionDao.getRowsByPrefix(it) }
            .orEmpty()
            .filter { row -> row.projectionVersion == null || row.projectionVersion <= requireNotNull(projectionVersion) }
        val incomingIds =
            entries.map { summary ->
                remoteSessionCacheId(computerId, localProjectId(endpointId, projectId, summary), endpointId, summary.id)
            }
        // One batched lookup fetches the rows these entries would overwrite, keyed by cache id.
        val existingById = repository.sessionDao.getByIds(incomingIds).associateBy { it.id }
        val endpointRows =
            entries.map { summary ->
                val localProjectId = localProjectId(endpointId, projectId, summary)
                val cacheId = remoteSessionCacheId(computerId, localProjectId, endpointId, summary.id)
                val existing = existingById[cacheId]
                // An entry whose stored version is judged stale yields null and is dropped by
                // filterNotNull.
                if (projectionIsStale(existing?.projectionVersion, projectionVersion)) {
                    return@map null
                }
                // Sessions no longer in flight lose their execution and live touch state.
                if (!isExecutionInFlight(summary.executionStatus)) {
                    repository.executionState.remove(cacheId)
                    repository.clearLiveTouchState(cacheId)
                }
                rowFromSummary(
                    projectionVersion = projectionVersion,
                    summary = summary,
                    sessionId = cacheId,
                    existing = existing,
                    localProjectId = localProjectId,
                )
            }.filterNotNull()
        // Overlay rows come from the repository but reuse the same merge as endpoint rows.
        val overlayRows = repository.endpointProjectionOverlayRows(
            entries = entries,
            computerId = computerId,
            projectId = projectId,
            projectionVersion = projectionVersion,
        ) { summary, sessionId, existing, localProjectId ->
            rowFromSummary(projectionVersion, summary, sessionId, existing, localProjectId)
        }
        repository.sessionDao.upsertAll(endpointRows + overlayRows)
        if (replaceSnapshot && projectionVersion != null) {
            // Endpoint rows are pruned by project prefix, or by endpoint prefix when no project is given.
            val deletePrefix =
                if (!computerId.isNullOrBlank() && !projectId.isNullOrBlank()) {
                    remoteSessionProjectCachePrefix(computerId, projectId)
                } else {
                    endpointId?.let(::remoteSessionEndpointCachePrefix)
                }
            deletePrefix?.let { prefix ->
                if (incomingIds.isEmpty()) {
                    // An empty batch clears rows under the prefix up to the version; otherwise the
                    // incoming ids are kept.
                    repository.sessionDao.deleteEndpointRowsUpToVersion(prefix, projectionVersion)
                } else {
                    repository.sessionDao.deleteEndpointRowsExceptUpToVersion(
                        prefix,
                        incomingIds,
                        projectionVersion,
                    )
                }
            }
            // With a computer but no project, project-scoped rows under the computer prefix are
            // pruned too. Only this call's overlay ids are kept.
            if (!computerId.isNullOrBlank() && projectId.isNullOrBlank()) {
                val computerPrefix = remoteSessionComputerCachePrefix(computerId)
                if (overlayRows.isEmpty()) {
                    repository.sessionDao.deleteProjectScopedRowsUpToVersion(computerPrefix, projectionVersion)
                } else {
                    repository.sessionDao.deleteProjectScopedRowsExceptUpToVersion(
                        computerPrefix,
                        overlayRows.map { it.id },
                        projectionVersion,
                    )
                }
            }
        }
        // Without a scope prefix, no earlier rows were read, so nothing is reported.
        val staleExpired = endpointPrefix ?: return emptyList()
        val afterIds =
            repository.sessionDao.getRowsByPrefix(staleExpired)
                .map { it.id }
                .toSet()
        return previousEndpointRows
            .map { it.id }
            .filterNot { it in afterIds }
    }

    private fun localProjectId(endpointId: String?, projectId: String?, summary: SessionSummary): String? =
        remoteProjectCacheId(endpointId, projectId, summary.workspaceRootHash)

    private fun rowFromSummary(
        projectionVersion: Long?,
        summary: SessionSummary,
        sessionId: String,
        existing: SessionEntity?,
        localProjectId: String?,
    ): SessionEntity {
        // createdAt keeps the existing value, or takes summary.updatedAt for a new row. A null
        // version or project id falls back to the existing row's.
        val base =
            SessionEntity.fromSummary(
                summary = summary,
                createdAt = existing?.createdAt ?: summary.updatedAt,
                id = sessionId,
                projectionVersion = projectionVersion ?: existing?.projectionVersion,
                projectId = localProjectId ?: existing?.projectId,
            )
        // Workspace and label fields the summary leaves null are filled from the existing row.
        return preserveLocalActivityIfNewer(
            base.copy(
                workspaceRootHash = summary.workspaceRootHash ?: existing?.workspaceRootHash,
                rootLabel = summary.rootLabel ?: existing?.rootLabel,
                projectLabel = summary.projectLabel ?: existing?.projectLabel,
                projectKind = summary.projectKind ?: existing?.projectKind,
            ),
            existing,
        )
    }
}
