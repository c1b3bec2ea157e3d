/*
 * Stateless functions that build and update the remote home state: they validate manager project
 * items, merge refreshed device lists, endpoint session loads and local database rows into
 * projects, group and sort sessions and projects, map errors to user-facing text, read pair codes
 * from scans and work out unread flags from seen markers. Every function returns new copies
 * instead of mutating. Timestamps are compared through parseRemoteInstant, which accepts epoch
 * milliseconds or ISO-8601 text. A session's activity marker is activityAt, falling back to
 * updatedAt, and it drives both ordering and unread checks.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.chat.remoteResolvedReasoningSelection
import com.zallaro.remote.data.db.SessionEntity
import com.zallaro.remote.data.remote.RemoteAuthError
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteManagerError
import com.zallaro.remote.data.remote.RemoteManagerProjectListItem
import com.zallaro.remote.data.remote.remoteAuthRefreshFailureInvalidatesSession
import com.zallaro.remote.data.remoteProjectCacheId
import com.zallaro.remote.data.remoteSessionCacheId
import com.zallaro.remote.data.remoteSessionComputerId
import com.zallaro.remote.data.remoteSessionEndpointId
import com.zallaro.remote.data.remoteSessionProjectId
import com.zallaro.remote.data.remoteSessionProtocolId
import com.zallaro.remote.data.seen.SeenState
import com.zallaro.remote.data.seen.remoteSeenComputerScopeKey
import com.zallaro.remote.data.seen.remoteSeenPrincipalKey
import com.zallaro.remote.data.seen.remoteSeenSessionStateKey
import com.zallaro.remote.rcp.ModelListResult
import com.zallaro.remote.rcp.RemoteRouteHint
import com.zallaro.remote.rcp.SessionSummary
import java.net.URI
import java.net.URLDecoder
import java.time.Instant

private const val LOCAL_SESSION_PROJECTION_FLUSH_MILLIS = 250L

// Keeps the current provider/model choice while the catalog still offers it; otherwise falls back to the catalog selection.
fun NewSessionComposerUiState.withModelCatalog(catalog: ModelListResult): NewSessionComposerUiState {
    // The provider must match the current id and be enabled. The model must appear both in the
    // provider's models and in its enabledModelIds.
    val selectedProvider =
        catalog.providers.firstOrNull { provider -> provider.id == selectedProviderId && provider.enabled }
    val selectedModel =
        selectedProvider?.let { provider ->
            provider.models?.firstOrNull { model ->
                model.id == selectedModelId && model.id in provider.enabledModelIds
            }
        }
    // When the selection is kept, the effort is re-resolved against the model's reasoning options,
    // and a null effort stays null. Otherwise provider, model and effort all come from
    // catalog.selection, and each is null when there is no selection.
    val keepSelection = selectedModel != null
    val effort = reasoningEffort
    val resolvedEffort =
        if (effort != null && selectedModel != null) {
            remoteResolvedReasoningSelection(selectedModel.reasoning, effort)
        } else {
            null
        }
    return copy(
        selectedProviderId = if (keepSelection) selectedProviderId else catalog.selection?.providerId,
        selectedModelId = if (keepSelection) selectedModelId else catalog.selection?.modelId,
        reasoningEffort = if (keepSelection) resolvedEffort else catalog.selection?.reasoningEffort,
        providers = catalog.providers,
    )
}

/**
 * One composer per project, keyed "endpointId:projectId". Existing state is kept for projects
 * still present, new projects get a default state, and keys for projects no longer listed are
 * dropped. The LinkedHashSet keeps device order and removes duplicate keys.
 */
fun newSessionComposersAfterPresenceRefresh(
    previous: Map<String, NewSessionComposerUiState>,
    devices: List<RemoteDeviceUi>,
): Map<String, NewSessionComposerUiState> =
    devices
        .flatMap { it.projects }
        .mapTo(LinkedHashSet()) { project -> "${project.endpointId}:${project.id}" }
        .associateWith { key -> previous[key] ?: NewSessionComposerUiState() }

/**
 * Matches Forbidden codes, then manager HTTP status/code pairs in order, then auth errors, then a
 * few exact exception messages. Any other error shows its message, or its class name when there is
 * no message.
 */
fun remoteHomeUserMessage(error: Throwable): String =
    when (error) {
        is RemoteManagerError.Forbidden ->
            when (error.code) {
                "not_paired" -> "请输入电脑端配对码"
                "insufficient_scope" -> "当前登录缺少远控权限，请重新登录"
                else -> "当前账号没有执行此操作的权限"
            }

        is RemoteManagerError.Http ->
            when {
                error.status == 400 && error.code == "invalid_request" -> "配对码格式无效，请检查后重试"
                // A 404 with either not_found or http_error is reported as an invalid or expired
                // pair code.
                error.status == 404 && (error.code == "not_found" || error.code == "http_error") ->
                    "配对码无效或已过期，请在电脑端重新生成"
                error.status == 409 && error.code == "pair_already_claimed" -> "配对码已使用，请在电脑端重新生成"
                error.status == 409 && error.code == "computer_offline" ->
                    "电脑已离线，请确认电脑端 DimAgent 正在运行"
                error.status == 409 && error.code == "daemon_unavailable" ->
                    "电脑端远控通道暂不可用，请确认电脑端 DimAgent 正在运行"
                error.status == 408 || error.status == 429 || error.status in 500..599 ->
                    "远控服务暂时不可用，请稍后重试"
                else -> "远控请求失败，请稍后重试"
            }

        is RemoteAuthError.Http ->
            when {
                error.status == 429 -> "登录服务请求过于频繁，请稍后重试"
                error.status == 408 || error.status in 500..599 -> "登录服务暂时不可用，请稍后重试"
                else -> "remote OAuth HTTP ${error.status}: ${error.code}"
            }

        is RemoteAuthError.AuthorizationRejected -> "remote authorization rejected"
        is RemoteAuthError.InvalidCallback -> "remote auth callback invalid"
        is RemoteAuthError.InvalidToken -> "remote token invalid"
        else ->
            when (error.message) {
                "session.create_and_submit contract mismatch: returned model does not match requested selection",
                "session.create_and_submit contract mismatch: requested model selection is incomplete",
                -> "电脑端未应用所选模型，请更新并重启 DimAgent 后重试"
                "Remote session load timed out" -> "加载远程会话超时，请稍后重试"
                "Remote connect timed out" -> "连接电脑超时，请确认电脑端 DimAgent 正在运行并保持在线"
                else -> error.message ?: error.javaClass.simpleName
            }
    }

fun remoteHomeShouldClearAuthAfterRefreshFailure(error: Throwable): Boolean =
    remoteAuthRefreshFailureInvalidatesSession(error)

/**
 * Uses the same two 409 codes that remoteHomeUserMessage reports as the computer or its channel
 * being unavailable.
 */
fun isComputerOfflineError(error: Throwable): Boolean =
    error is RemoteManagerError.Http &&
        error.status == 409 &&
        (error.code == "computer_offline" || error.code == "daemon_unavailable")

/**
 * A null or blank id is never reusable.
 */
fun isReusableLiveComputer(connectedComputerIds: Set<String>, computerId: String?): Boolean =
    !computerId.isNullOrBlank() && computerId in connectedComputerIds

fun normalizeRemotePairCode(value: String): String = value.trim()

fun remotePairCodeFromScan(value: String): String {
    val text = value.trim()
    if (text.isEmpty()) return ""
    val uriCode = scannedPairUriCode(text)
    if (uriCode != null) return normalizeRemotePairCode(uriCode)
    return normalizeRemotePairCode(text)
}

// Extracts the code query parameter from a dimremote://pair URI; null when the value is not such a URI.
private fun scannedPairUriCode(value: String): String? {
    // Text that does not parse as a URI is treated as a plain code.
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    // The scheme is matched case-insensitively, but the host must be exactly "pair".
    if (!uri.scheme.equals("dimremote", ignoreCase = true) || uri.host != "pair") return null
    val rawQuery = uri.rawQuery ?: return ""
    return rawQuery
        .split("&")
        .mapNotNull { part ->
            val pieces = part.split("=", limit = 2)
            // Parameter names are decoded before the comparison. Parts without "=" are skipped,
            // and the first code parameter wins.
            if (pieces.size == 2 && decodeQueryComponent(pieces[0]) == "code") {
                decodeQueryComponent(pieces[1])
            } else {
                null
            }
        }
        .firstOrNull() ?: ""
}

/**
 * URLDecoder turns "+" into a space and throws IllegalArgumentException on a malformed percent
 * escape, which propagates to the caller.
 */
private fun decodeQueryComponent(value: String): String = URLDecoder.decode(value, Charsets.UTF_8.name())

/**
 * Each check throws IllegalArgumentException, so one bad field rejects the whole item. The id
 * becomes the cache identity, and sessions stay empty with sessionsLoaded false until
 * withLoadedSessions runs.
 */
fun RemoteManagerProjectListItem.toProjectUi(defaultComputerId: String, hostPublicKey: String): RemoteProjectUi {
    require(id.isNotBlank()) { "project.id is required" }
    require(computerId.isNotBlank()) { "project.computerId is required" }
    require(computerId == defaultComputerId) { "project.computerId mismatch" }
    require(endpointId.isNotBlank()) { "project.endpointId is required" }
    require(name.isNotBlank()) { "project.name is required" }
    require(rootLabel.isNotBlank()) { "project.rootLabel is required" }
    require(hostPublicKey.isNotBlank()) { "device.hostPublicKey is required" }
    require(status == "online" || status == "offline") { "project.status is invalid" }
    val kind = readRemoteProjectKind(projectKind, "project.projectKind")
    return RemoteProjectUi(
        id = remoteProjectIdentity(endpointId, id, workspaceRootHash),
        computerId = computerId,
        endpointId = endpointId,
        name = name,
        rootLabel = rootLabel,
        workspaceRootHash = workspaceRootHash,
        projectKind = kind,
        hostPublicKey = hostPublicKey,
        status = status,
        sessionCount = sessionCount,
        updatedAt = updatedAt,
        sessions = emptyList(),
        sessionsLoaded = false,
    )
}

/**
 * Every project on the load's endpoint receives the load, each filtered by its own membership
 * rules.
 */
fun RemoteDeviceUi.withLoadedEndpointSessions(load: RemoteEndpointSessionLoad): RemoteDeviceUi =
    copy(
        projects =
            projects.map { project ->
                if (project.endpointId == load.endpointId) project.withLoadedSessions(load) else project
            },
    )

fun RemoteProjectUi.remoteSessionCacheKey(sessionId: String): String =
    remoteSessionCacheId(computerId, id, endpointId, sessionId)

internal fun RemoteProjectUi.openSessionEvent(sessionId: String): RemoteHomeEvent.OpenSession =
    RemoteHomeEvent.OpenSession(computerId, id, endpointId, sessionId)

/**
 * Rows are indexed two ways: by (computer id, project id), taking the project from the cache id or
 * else the row's own projectId, and by endpoint id. Rows without a computer id or any project are
 * left out of the first index.
 */
fun List<RemoteDeviceUi>.withLocalSessionProjection(rows: List<SessionEntity>): List<RemoteDeviceUi> {
    val rowsByProject =
        rows
            .mapNotNull { row ->
                val computerId = remoteSessionComputerId(row.id) ?: return@mapNotNull null
                val projectId =
                    remoteSessionProjectId(row.id)
                        ?: row.projectId?.takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null
                (computerId to projectId) to row
            }
            .groupBy({ it.first }, { it.second })
    val rowsByEndpoint =
        rows
            .mapNotNull { row -> remoteSessionEndpointId(row.id)?.let { endpointId -> endpointId to row } }
            .groupBy({ it.first }, { it.second })
    // Returns the same list instance when no row can be matched to anything.
    if (rowsByProject.isEmpty() && rowsByEndpoint.isEmpty()) return this
    return map { device -> device.withLocalSessionProjection(rowsByProject, rowsByEndpoint) }
}

private fun RemoteDeviceUi.withLocalSessionProjection(
    rowsByProject: Map<Pair<String, String>, List<SessionEntity>>,
    rowsByEndpoint: Map<String, List<SessionEntity>>,
): RemoteDeviceUi =
    copy(
        projects =
            projects.map { project ->
                val projectRows = rowsByProject[id to project.id] ?: emptyList()
                // Endpoint rows attach only when they name no project or this project.
                val endpointRows =
                    (rowsByEndpoint[project.endpointId] ?: emptyList()).filter { row ->
                        row.projectId.isNullOrBlank() || row.projectId == project.id
                    }
                // A row found through both indexes is counted once.
                val projectionRows = (projectRows + endpointRows).distinctBy { it.id }
                if (projectionRows.isNotEmpty()) project.withLocalSessionProjection(projectionRows) else project
            },
    )

/**
 * Overlays local rows onto sessions already shown, then appends rows not yet shown. Appended rows
 * must not be placeholders, must match the project's workspace hash when the project has one, and
 * must pass sessionBelongsToProject.
 */
fun RemoteProjectUi.withLocalSessionProjection(rows: List<SessionEntity>): RemoteProjectUi {
    // associateBy keeps the last row for a repeated protocol id.
    val rowsBySessionId = rows.associateBy { row -> remoteSessionProtocolId(row.id) }
    val existingSessionIds = sessions.mapTo(LinkedHashSet()) { it.id }
    val overlaidSessions =
        sessions.map { session ->
            rowsBySessionId[session.id]?.let { row -> session.overlay(row) } ?: session
        }
    val appendedSessions =
        rows
            .asSequence()
            .filterNot { row -> row.isPlaceholder }
            .filter { row -> workspaceRootHash.isNullOrBlank() || row.workspaceRootHash == workspaceRootHash }
            .map { row -> row.toRemoteSessionUi(endpointId) }
            .filter { session -> sessionBelongsToProject(this, session) }
            .map { session -> session.withProjectContext(this) }
            .filter { session -> existingSessionIds.add(session.id) }
            .toList()
    val projectedSessions = (overlaidSessions + appendedSessions).sortedByActivityDescending()
    return copy(
        sessionCount = projectedSessions.size,
        updatedAt = projectedSessions.firstOrNull()?.activityMarker() ?: updatedAt,
        sessions = projectedSessions,
    )
}

/**
 * A placeholder row can still supply title, lifecycle, status and preview, but it never moves the
 * timestamps.
 */
private fun RemoteSessionUi.overlay(row: SessionEntity): RemoteSessionUi =
    copy(
        title = row.title ?: title,
        lifecycle = row.lifecycle ?: lifecycle,
        executionStatus = row.executionStatus ?: executionStatus,
        updatedAt = if (row.isPlaceholder) updatedAt else row.activityMarker(),
        activityAt = if (row.isPlaceholder) activityAt else row.activityMarker(),
        preview = row.lastPreview ?: preview,
    )

/**
 * Missing fields fall back to "New Session", "active" and "idle"; a missing projectId becomes "".
 */
private fun SessionEntity.toRemoteSessionUi(endpointId: String): RemoteSessionUi =
    RemoteSessionUi(
        id = remoteSessionProtocolId(id),
        projectId = projectId ?: "",
        endpointId = endpointId,
        title = title ?: "New Session",
        lifecycle = lifecycle ?: "active",
        executionStatus = executionStatus ?: "idle",
        updatedAt = activityMarker(),
        workspaceRootHash = workspaceRootHash,
        rootLabel = rootLabel,
        projectLabel = projectLabel,
        projectKind = projectKind,
        activityAt = activityMarker(),
        preview = lastPreview,
    )

private fun RemoteSessionUi.withProjectContext(project: RemoteProjectUi): RemoteSessionUi =
    copy(
        projectId = project.id,
        rootLabel = rootLabel ?: project.rootLabel,
        projectLabel = projectLabel ?: project.name,
        projectKind = projectKind ?: project.projectKind,
    )

/**
 * Throws on a blank host key or an unknown status. Sessions missing from the load are dropped, and
 * the remaining ones are re-scoped to this project's id.
 */
fun RemoteProjectUi.withLoadedSessions(load: RemoteEndpointSessionLoad): RemoteProjectUi {
    require(load.hostPublicKey.isNotBlank()) { "device.hostPublicKey is required" }
    require(load.status == "online" || load.status == "offline") { "endpoint.status is invalid" }
    val existingById = sessions.associateBy { it.id }
    val loadedSessions =
        load.sessions
            .filter { session -> sessionBelongsToProject(this, session) }
            .map { session ->
                val scoped = session.copy(projectId = id)
                scoped.preserveDisplayFrom(existingById[scoped.id])
            }
            .sortedByActivityDescending()
    return copy(
        hostPublicKey = load.hostPublicKey,
        status = load.status,
        updatedAt = loadedSessions.firstOrNull()?.activityMarker() ?: updatedAt,
        sessions = loadedSessions,
        sessionsLoaded = true,
    )
}

// Fills display fields missing from a freshly loaded session with the ones already shown.
private fun RemoteSessionUi.preserveDisplayFrom(existing: RemoteSessionUi?): RemoteSessionUi {
    if (existing == null) return this
    // Keeps the later of the two markers: loaded "1000" and shown "2000" give "2000", so a stale
    // load does not move a session back in time.
    val marker = latestRemoteTimestamp(activityMarker(), existing.activityMarker()) ?: activityMarker()
    return copy(
        title = title.nonBlank() ?: existing.title,
        updatedAt = marker,
        workspaceRootHash = workspaceRootHash ?: existing.workspaceRootHash,
        rootLabel = rootLabel ?: existing.rootLabel,
        projectLabel = projectLabel ?: existing.projectLabel,
        projectKind = projectKind ?: existing.projectKind,
        activityAt = marker,
        preview = preview ?: existing.preview,
    )
}

/**
 * When both hashes are present they decide alone: project "h1" and session "h2" is false even if
 * the project ids match. When neither has a hash, a matching root label or project name is enough.
 * Otherwise the project ids are compared.
 */
fun sessionBelongsToProject(project: RemoteProjectUi, session: RemoteSessionUi): Boolean {
    val projectRootHash = project.workspaceRootHash.nonBlank()
    val sessionRootHash = session.workspaceRootHash.nonBlank()
    val sessionProjectId = session.projectId.nonBlank()
    if (projectRootHash != null && sessionRootHash != null) {
        return sessionRootHash == projectRootHash
    }
    if (projectRootHash == null && sessionRootHash == null) {
        if (session.rootLabel.nonBlank() != null && session.rootLabel == project.rootLabel) return true
        if (session.projectLabel.nonBlank() != null && session.projectLabel == project.name) return true
    }
    return sessionProjectId == project.id
}

fun remoteProjectId(endpointId: String, groupKey: String): String = "$endpointId:$groupKey"

/**
 * checkNotNull throws IllegalStateException when no cache id can be built.
 */
fun remoteProjectIdentity(endpointId: String, projectId: String, workspaceRootHash: String?): String =
    checkNotNull(remoteProjectCacheId(endpointId, projectId, workspaceRootHash))

/**
 * Takes the first non-blank value in this order. For example, a session with no hash but root
 * label "repo" groups under "repo".
 */
fun remoteProjectGroupKey(endpointProject: RemoteProjectUi, session: RemoteSessionUi): String =
    session.workspaceRootHash.nonBlank()
        ?: session.rootLabel.nonBlank()
        ?: session.projectLabel.nonBlank()
        ?: endpointProject.workspaceRootHash.nonBlank()
        ?: endpointProject.rootLabel.nonBlank()
        ?: session.projectId.nonBlank()
        ?: endpointProject.endpointId

fun remoteProjectName(endpointProject: RemoteProjectUi, session: RemoteSessionUi): String =
    session.projectLabel.nonBlank()
        ?: session.rootLabel.nonBlank()
        ?: endpointProject.name.nonBlank()
        ?: "未命名工作空间"

/**
 * Sessions are sorted before grouping, and groupBy keeps that order, so each group's lead and
 * first session are the most recently active.
 */
fun buildProjectUiGroups(
    computerId: String,
    endpointProject: RemoteProjectUi,
    sessions: List<RemoteSessionUi>,
): List<RemoteProjectUi> {
    val orderedSessions = sessions.sortedByActivityDescending()
    if (orderedSessions.isEmpty()) return emptyList()
    return orderedSessions
        .groupBy { session -> remoteProjectGroupKey(endpointProject, session) }
        .map { (groupKey, groupSessions) ->
            val lead = groupSessions.first()
            // The lead's projectId is reused only when it equals the group key; otherwise the id
            // is "endpointId:groupKey".
            val projectId =
                lead.projectId.takeIf { it.isNotBlank() && it == groupKey }
                    ?: remoteProjectId(endpointProject.endpointId, groupKey)
            val groupedSessions = groupSessions.map { it.copy(projectId = projectId) }
            endpointProject.copy(
                id = projectId,
                computerId = computerId,
                name = remoteProjectName(endpointProject, lead),
                rootLabel = lead.rootLabel.nonBlank() ?: endpointProject.rootLabel,
                workspaceRootHash = lead.workspaceRootHash.nonBlank() ?: endpointProject.workspaceRootHash,
                projectKind = lead.projectKind ?: endpointProject.projectKind,
                sessionCount = groupedSessions.size,
                updatedAt = groupedSessions.firstOrNull()?.activityMarker(),
                sessions = groupedSessions,
                sessionsLoaded = true,
            )
        }
        .sortedByRemoteSidebarOrder()
}

/**
 * Devices not in the refreshed list disappear, and new devices are taken as refreshed. For a known
 * device, projects still present keep their sessions with the refreshed endpoint and metadata.
 * Projects no longer present are dropped, new ones are appended, and the result is re-sorted.
 */
fun mergeRemoteDevicesAfterRefresh(
    refreshedDevices: List<RemoteDeviceUi>,
    previousDevices: List<RemoteDeviceUi>,
): List<RemoteDeviceUi> =
    refreshedDevices.map { refreshed ->
        val previous = previousDevices.firstOrNull { it.id == refreshed.id } ?: return@map refreshed
        val refreshedProjectsById = refreshed.projects.associateBy { it.id }
        val retainedProjects =
            previous.projects.mapNotNull { previousProject ->
                val refreshedProject = refreshedProjectsById[previousProject.id] ?: return@mapNotNull null
                // Retained sessions are re-pointed at the refreshed endpoint.
                val retainedSessions =
                    previousProject.sessions.map { it.copy(endpointId = refreshedProject.endpointId) }
                previousProject.copy(
                    endpointId = refreshedProject.endpointId,
                    workspaceRootHash = refreshedProject.workspaceRootHash,
                    projectKind = refreshedProject.projectKind,
                    hostPublicKey = refreshedProject.hostPublicKey,
                    status = refreshedProject.status,
                    sessionCount = refreshedProject.sessionCount,
                    updatedAt =
                        latestRemoteTimestamp(
                            refreshedProject.updatedAt,
                            retainedSessions.firstOrNull()?.activityMarker(),
                        ),
                    sessions = retainedSessions,
                    sessionsLoaded =
                        previousProject.sessionsLoaded && previousProject.endpointId == refreshedProject.endpointId,
                )
            }
        val retainedIds = retainedProjects.mapTo(LinkedHashSet()) { it.id }
        val addedProjects = refreshed.projects.filter { it.id !in retainedIds }
        refreshed.copy(projects = (retainedProjects + addedProjects).sortedByRemoteSidebarOrder())
    }

/**
 * A missing updatedAt sorts as the epoch, so those projects come last; ties are ordered by id.
 */
fun List<RemoteProjectUi>.sortedByProjectActivityDescending(): List<RemoteProjectUi> =
    sortedWith(
        compareByDescending<RemoteProjectUi> { project ->
            project.updatedAt?.let(::parseRemoteInstant) ?: Instant.EPOCH
        }.thenBy { it.id },
    )

// Builtin projects first, then most recently updated, then by id.
fun List<RemoteProjectUi>.sortedByRemoteSidebarOrder(): List<RemoteProjectUi> =
    sortedWith(
        compareBy<RemoteProjectUi> { !it.isBuiltinProject() }
            .thenByDescending { project -> project.updatedAt?.let(::parseRemoteInstant) ?: Instant.EPOCH }
            .thenBy { it.id },
    )

/**
 * Only the live-connection flag changes; projects of other computers are left as they are.
 */
fun List<RemoteDeviceUi>.withComputerDisconnected(computerId: String): List<RemoteDeviceUi> {
    require(computerId.isNotBlank()) { "computerId is required" }
    return map { device ->
        device.copy(
            projects =
                device.projects.map { project ->
                    if (project.computerId == computerId) project.copy(hasLiveConnection = false) else project
                },
        )
    }
}

fun selectRemoteHomeDeviceLinkProject(
    devices: List<RemoteDeviceUi>,
    preferredDeviceId: String? = null,
): RemoteProjectUi? = selectRemoteHomeDeviceLinkProjects(devices, preferredDeviceId).firstOrNull()

/**
 * Takes the first live project of each device; devices without one are skipped. A blank preferred
 * id means every device is considered.
 */
fun selectRemoteHomeDeviceLinkProjects(
    devices: List<RemoteDeviceUi>,
    preferredDeviceId: String? = null,
): List<RemoteProjectUi> {
    val preferred = if (preferredDeviceId.isNullOrBlank()) null else preferredDeviceId
    return devices
        .asSequence()
        .filter { device -> preferred == null || device.id == preferred }
        .filter { device -> device.projects.isNotEmpty() }
        .mapNotNull { device -> device.projects.firstOrNull { it.hasLiveConnection } }
        .toList()
}

/**
 * Ties are ordered by id. An unparseable marker makes parseRemoteInstant throw.
 */
fun List<RemoteSessionUi>.sortedByActivityDescending(): List<RemoteSessionUi> =
    sortedWith(
        compareByDescending<RemoteSessionUi> { parseRemoteInstant(it.activityMarker()) }
            .thenBy { it.id },
    )

/**
 * Builds the session from the project's context. A missing title becomes "" and a missing status
 * becomes "running".
 */
fun RemoteProjectUi.withCreatedSession(session: SessionSummary): RemoteProjectUi {
    val created =
        RemoteSessionUi(
            id = session.id,
            projectId = id,
            endpointId = endpointId,
            title = session.title ?: "",
            lifecycle = session.lifecycle ?: "active",
            executionStatus = session.executionStatus ?: "running",
            updatedAt = session.updatedAt,
            workspaceRootHash = workspaceRootHash,
            rootLabel = rootLabel,
            projectLabel = name,
            projectKind = projectKind,
            activityAt = session.activityAt,
            preview = session.preview,
        )
    // The created session replaces any entry with the same id before the list is re-sorted.
    val mergedSessions = (listOf(created) + sessions.filter { it.id != created.id }).sortedByActivityDescending()
    return copy(
        sessionCount = mergedSessions.size,
        updatedAt = created.activityMarker(),
        sessions = mergedSessions,
        sessionsLoaded = true,
    )
}

private fun String?.nonBlank(): String? = if (this != null && !isBlank()) this else null

fun RemoteProjectUi.isBuiltinProject(): Boolean = projectKind == "builtin"

/**
 * A computer id wins when present: ("c1", "e1") gives "computer:c1", and (null, "e1") gives
 * "endpoint:e1".
 */
fun remoteRouteConnectionScopeKey(computerId: String?, endpointId: String): String {
    val computer = if (computerId.isNullOrBlank()) null else computerId
    if (computer != null) return "computer:$computer"
    require(endpointId.isNotBlank()) { "endpointId is required when computerId is missing" }
    return "endpoint:$endpointId"
}

fun projectRoute(project: RemoteProjectUi): RemoteRouteHint =
    RemoteRouteHint("project", project.rcpRouteProjectId(), project.endpointId)

fun sessionRoute(project: RemoteProjectUi, sessionId: String): RemoteRouteHint =
    RemoteRouteHint("session", project.rcpRouteProjectId(), project.endpointId, sessionId)

/**
 * Prefers "endpointId:hash", then "endpointId:rootLabel", then the project id.
 */
fun RemoteProjectUi.rcpRouteProjectId(): String =
    workspaceRootHash.nonBlank()?.let { "$endpointId:$it" }
        ?: rootLabel.nonBlank()?.let { "$endpointId:$it" }
        ?: id

fun RemoteSessionUi.activityMarker(): String = activityAt ?: updatedAt

private fun SessionEntity.activityMarker() = activityAt ?: updatedAt

internal fun RemoteAuthSession.seenPrincipalKey() = remoteSeenPrincipalKey(issuer, clientId, subject)

/**
 * Returns null unless both the computer and project ids are non-blank.
 */
fun canonicalSessionKey(computerId: String?, projectId: String?, endpointId: String, sessionId: String): String? {
    val computer = if (computerId.isNullOrBlank()) null else computerId
    val project = if (projectId.isNullOrBlank()) null else projectId
    if (computer == null || project == null) return null
    return remoteSessionCacheId(computer, project, endpointId, sessionId)
}

/**
 * Candidates share the endpoint and match any ids given. With both ids given, there must be
 * exactly one candidate. Otherwise the single candidate holding the session wins, or the only
 * candidate when none holds it; any ambiguity gives null.
 */
fun List<RemoteDeviceUi>.resolveProjectForSession(
    computerId: String?,
    projectId: String?,
    endpointId: String,
    sessionId: String,
): RemoteProjectUi? {
    val computer = if (computerId.isNullOrBlank()) null else computerId
    val project = if (projectId.isNullOrBlank()) null else projectId
    val candidates =
        asSequence()
            .flatMap { device -> device.projects.asSequence() }
            .filter { candidate ->
                candidate.endpointId == endpointId &&
                    (computer == null || candidate.computerId == computer) &&
                    (project == null || candidate.id == project)
            }
            .toList()
    if (computer != null && project != null) return candidates.singleOrNull()
    val sessionMatches = candidates.filter { candidate -> candidate.sessions.any { it.id == sessionId } }
    if (sessionMatches.size == 1) return sessionMatches.single()
    if (sessionMatches.isEmpty() && candidates.size == 1) return candidates.single()
    return null
}

/**
 * Takes the latest marker among the shown session and the non-placeholder local rows stored under
 * the key or the legacy key.
 */
fun latestSeenMarker(
    sessionKey: String,
    session: RemoteSessionUi?,
    rows: List<SessionEntity>,
    legacySessionKey: String? = null,
): String? {
    val localMarker =
        rows
            .asSequence()
            .filter { row -> !row.isPlaceholder && (row.id == sessionKey || row.id == legacySessionKey) }
            .map { row -> row.activityMarker() }
            .maxWithOrNull(compareBy { parseRemoteInstant(it) })
    return latestRemoteTimestamp(session?.activityMarker(), localMarker)
}

/**
 * Null values are ignored, and the original string is returned unchanged. "1000" and "500" give
 * "1000", even when mixed with ISO text.
 */
fun latestRemoteTimestamp(vararg values: String?): String? =
    values.filterNotNull().maxWithOrNull(compareBy { parseRemoteInstant(it) })

// Accepts either epoch milliseconds or an ISO-8601 instant.
fun parseRemoteInstant(value: String): Instant {
    // A numeric string counts as milliseconds: "1500" is 1.5 s after the epoch. Any other text
    // that is not ISO-8601 makes Instant.parse throw DateTimeParseException.
    val epochMillis = value.toLongOrNull()
    if (epochMillis != null) return Instant.ofEpochMilli(epochMillis)
    return Instant.parse(value)
}

fun remoteSessionHasUnread(
    project: RemoteProjectUi,
    session: RemoteSessionUi,
    seenState: SeenState,
    principalKey: String?,
): Boolean {
    // With no principal, or before the computer's scope has been seeded, nothing counts as unread.
    if (principalKey == null) return false
    val scopeKey = remoteSeenComputerScopeKey(principalKey, project.computerId)
    if (scopeKey !in seenState.seededScopes) return false
    val stateKey = remoteSeenSessionStateKey(principalKey, project.remoteSessionCacheKey(session.id))
    // A seeded scope without a marker for this session means the session has never been seen.
    val seenMarker = seenState.seen[stateKey] ?: return true
    return parseRemoteInstant(session.activityMarker()).isAfter(parseRemoteInstant(seenMarker))
}

fun SeenState.withSeenMarker(principalKey: String, sessionKey: String, marker: String): SeenState {
    require(principalKey.isNotBlank()) { "principalKey is required" }
    require(sessionKey.isNotBlank()) { "sessionKey is required" }
    require(marker.isNotBlank()) { "marker is required" }
    val stateKey = remoteSeenSessionStateKey(principalKey, sessionKey)
    val current = seen[stateKey]
    // Markers only move forward: an equal or older marker returns the same state instance.
    if (current != null && !parseRemoteInstant(marker).isAfter(parseRemoteInstant(current))) return this
    return copy(seen = seen + (stateKey to marker))
}

/**
 * Returns the marker of the first session whose cache key matches, or null.
 */
fun List<RemoteDeviceUi>.activityMarkerForSessionKey(sessionKey: String): String? =
    asSequence()
        .flatMap { device -> device.projects.asSequence() }
        .flatMap { project ->
            project.sessions.asSequence().map { session ->
                project.remoteSessionCacheKey(session.id) to session.activityMarker()
            }
        }
        .firstOrNull { (key, _) -> key == sessionKey }
        ?.second

fun List<RemoteDeviceUi>.withSeenState(
    seenState: SeenState,
    principalKey: String?,
    viewingSessionKey: String? = null,
): List<RemoteDeviceUi> =
    map { device ->
        device.copy(
            projects =
                device.projects.map { project ->
                    project.copy(
                        sessions =
                            project.sessions.map { session ->
                                session.copy(
                                    hasUnread =
                                        project.remoteSessionCacheKey(session.id) != viewingSessionKey &&
                                            remoteSessionHasUnread(project, session, seenState, principalKey),
                                )
                            },
                    )
                },
        )
    }

/**
 * If two sessions share a cache key, toMap keeps the last one.
 */
fun List<RemoteDeviceUi>.seenEntries(): Map<String, String> =
    flatMap { it.projects }
        .flatMap { project ->
            project.sessions.map { session -> project.remoteSessionCacheKey(session.id) to session.activityMarker() }
        }
        .toMap()

/**
 * Accepts only null or "builtin" and throws IllegalArgumentException otherwise.
 */
internal fun readRemoteProjectKind(value: String?, field: String): String? {
    require(value == null || value == "builtin") { "$field is invalid" }
    return value
}
