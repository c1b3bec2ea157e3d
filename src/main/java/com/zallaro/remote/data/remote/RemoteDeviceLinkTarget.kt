/*
 * Turns manager device listings into connection targets. Each device's projects are validated and
 * expanded into candidates, offline ones are dropped, and the rest are ordered builtin first,
 * newest first, then by project id. selectRemoteDeviceLinkTarget picks a single target, optionally
 * restricted to one computer. selectRemoteDeviceLinkTargets keeps the best target per computer. A
 * failed require throws IllegalArgumentException and aborts the whole selection rather than
 * skipping the bad device.
 */
package com.zallaro.remote.data.remote

import com.zallaro.remote.rcp.RemoteRouteHint
import java.time.Instant

data class RemoteDeviceLinkTarget(
    val computerId: String,
    val endpointId: String,
    val projectId: String,
    val routeProjectId: String,
    val hostPublicKey: String
) {
    /**
     * Uses routeProjectId rather than projectId, so projects with a workspace hash or root label
     * are addressed by their endpoint-qualified id.
     */
    fun initialRoute(): RemoteRouteHint {
        return RemoteRouteHint(
            "project",
            routeProjectId,
            endpointId
        )
    }
}

fun selectRemoteDeviceLinkTarget(
    devices: List<RemoteManagerDeviceListItem>,
    preferredComputerId: String? = null
): RemoteDeviceLinkTarget? {
    // A null or blank preference means no filter. A preferred id that matches no device yields
    // null rather than falling back to other devices.
    val preferred = preferredComputerId?.takeIf { it.isNotBlank() }
    return devices
        .asSequence()
        .filter { preferred == null || it.id == preferred }
        .flatMap { it.toRemoteDeviceLinkCandidates().asSequence() }
        .filter { it.online }
        .sortedByDeviceLinkOrder()
        .map { it.target }
        .firstOrNull()
}

fun selectRemoteDeviceLinkTargets(devices: List<RemoteManagerDeviceListItem>): List<RemoteDeviceLinkTarget> {
    return devices
        .asSequence()
        .flatMap { it.toRemoteDeviceLinkCandidates().asSequence() }
        .filter { it.online }
        .sortedByDeviceLinkOrder()
        .distinctBy { it.target.computerId }
        .map { it.target }
        .toList()
}

/**
 * A device with no projects yields no candidates, even when it is online. Status strings are
 * compared case-sensitively.
 */
private fun RemoteManagerDeviceListItem.toRemoteDeviceLinkCandidates(): List<RemoteDeviceLinkCandidate> {
    require(id.isNotBlank()) { "device.id is required" }
    require(hostPublicKey.isNotBlank()) { "device.hostPublicKey is required" }
    require(status == "online" || status == "offline") { "device.status is invalid" }
    return projects.map { project ->
        require(project.id.isNotBlank()) { "project.id is required" }
        require(project.computerId.isNotBlank()) { "project.computerId is required" }
        require(project.computerId == id) { "project.computerId mismatch" }
        require(project.endpointId.isNotBlank()) { "project.endpointId is required" }
        require(project.status == "online" || project.status == "offline") { "project.status is invalid" }
        RemoteDeviceLinkCandidate(
            target = RemoteDeviceLinkTarget(
                computerId = project.computerId,
                endpointId = project.endpointId,
                projectId = project.id,
                routeProjectId = project.routeProjectId(),
                hostPublicKey = hostPublicKey
            ),
            online = status == "online" && project.status == "online",
            projectKind = project.projectKind,
            updatedAt = project.updatedAt
        )
    }
}

// Builtin projects first, then most recently updated, then by project id.
private fun Sequence<RemoteDeviceLinkCandidate>.sortedByDeviceLinkOrder(): Sequence<RemoteDeviceLinkCandidate> {
    return sortedWith(
        compareBy<RemoteDeviceLinkCandidate> { it.projectKind != "builtin" }
            .thenByDescending { candidate ->
                candidate.updatedAt?.let(::parseDeviceLinkInstant) ?: Instant.EPOCH
            }
            .thenBy { it.target.projectId }
    )
}

private fun RemoteManagerProjectListItem.routeProjectId(): String {
    // Example: endpointId "e1", blank hash, rootLabel "main" gives "e1:main". If both are blank,
    // the project id is used.
    val suffix = workspaceRootHash?.takeIf { it.isNotBlank() } ?: rootLabel.takeIf { it.isNotBlank() }
    return suffix?.let { "$endpointId:${it}" } ?: id
}

// Accepts either epoch milliseconds or an ISO-8601 instant.
private fun parseDeviceLinkInstant(value: String): Instant {
    // Any string that parses as a Long, including negatives, is read as epoch milliseconds. For
    // example, "1000" is one second after the epoch.
    val epochMilli = value.toLongOrNull()
    return if (epochMilli != null) {
        Instant.ofEpochMilli(epochMilli)
    } else {
        // Anything else must be an ISO-8601 instant with a zone, otherwise Instant.parse throws
        // DateTimeParseException.
        Instant.parse(value)
    }
}
