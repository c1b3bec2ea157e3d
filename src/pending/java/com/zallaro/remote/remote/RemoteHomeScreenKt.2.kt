package com.zallaro.remote.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.theme.DimTheme
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The zone is read once when this file loads, so a later change to the device time zone is not
 * reflected until the process restarts.
 */
private val sessionTimeZone: ZoneId = ZoneId.systemDefault()
private val sessionTimeHm = DateTimeFormatter.ofPattern("HH:mm")
private val sessionTimeMdHm = DateTimeFormatter.ofPattern("M月d日 HH:mm")
private val sessionTimeYmdHm = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")

private fun RemoteSessionUi.detailLabel(project: RemoteProjectUi, connecting: Boolean): String {
    // Order matters: connecting wins over everything and offline wins over archived, so an
    // archived session is labelled as archived only while its project is online and no active
    // status applies.
    val status = when {
        connecting -> "连接中"
        !project.online -> "离线"
        project.online && executionStatus == "waiting_permission" -> "等待授权"
        project.online && executionStatus == "waiting_user" -> "等待输入"
        project.online && executionStatus == "running" -> "agent 工作中"
        project.online && executionStatus == "stopping" -> "停止中"
        archived -> "已归档"
        else -> executionStatusLabel()
    }
    // A null or blank preview leaves only the status; otherwise the trimmed preview follows it,
    // e.g. "空闲 · hello".
    return preview?.trim()?.takeIf { it.isNotBlank() }?.let { "$status · $it" } ?: status
}

private fun RemoteSessionUi.executionStatusLabel(): String = when (executionStatus) {
    "waiting_permission" -> "等待授权"
    "running" -> "agent 工作中"
    "stopping" -> "停止中"
    "waiting_user" -> "等待输入"
    else -> "空闲"
}

private fun RemoteSessionUi.showWorkingSpinner(project: RemoteProjectUi, connecting: Boolean): Boolean =
    connecting || (project.online && !archived && (executionStatus == "running" || executionStatus == "stopping"))

private fun RemoteSessionUi.requiresUserAction(project: RemoteProjectUi, connecting: Boolean): Boolean =
    !connecting && project.online && !archived && (executionStatus == "waiting_permission" || executionStatus == "waiting_user")

/**
 * Unread shows only on idle sessions, so it never overlaps the spinner or the action-needed
 * states.
 */
private fun RemoteSessionUi.showUnreadBadge(): Boolean =
    hasUnread && !archived && executionStatus == "idle"

fun remoteSessionConnectEnabled(
    project: RemoteProjectUi,
    session: RemoteSessionUi,
    connecting: Boolean,
): Boolean =
    !connecting && project.online && session.lifecycle == "active" &&
        project.endpointId.isNotBlank() && project.hostPublicKey.isNotBlank()

/**
 * Unlike connecting, navigation allows offline projects but still needs all three ids.
 */
fun remoteSessionNavigationEnabled(
    project: RemoteProjectUi,
    session: RemoteSessionUi,
    connecting: Boolean,
): Boolean {
    if (connecting || session.lifecycle != "active") {
        return false
    }
    if (project.computerId.isBlank() || project.id.isBlank() || project.endpointId.isBlank()) {
        return false
    }
    // Offline projects can still be opened; online ones need a host key to connect.
    return !project.online || project.hostPublicKey.isNotBlank()
}

@Composable
private fun EmptyRow(text: String) {
    DimText(text, DimTheme.type.body, DimTheme.colors.mutedForeground, modifier = Modifier.padding(DimTheme.spacing.lg))
}

@Composable
private fun EmptyRouteMessage(text: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(DimTheme.colors.background),
        contentAlignment = Alignment.Center,
    ) {
        DimText(text, DimTheme.type.body, DimTheme.colors.mutedForeground)
    }
}

fun remotePreferredDeviceId(devices: List<RemoteDeviceUi>, currentDeviceId: String?): String? = when {
    // The current device is kept while it is still listed, even if offline; otherwise the first
    // online device, then the first device, and null for an empty list.
    currentDeviceId != null && devices.any { it.id == currentDeviceId } -> currentDeviceId
    else -> devices.firstOrNull { it.online }?.id ?: devices.firstOrNull()?.id
}

fun RemoteProjectUi.isVisibleProjectProjection(): Boolean =
    sessionsLoaded || sessionCount > 0 || sessions.isNotEmpty()

fun RemoteProjectUi.statusLabel(): String {
    val sessionText = if (sessionCount == 1) "1 个会话" else "$sessionCount 个会话"
    return "${connectionStatusLabel()} · $sessionText"
}

/**
 * Priority is working, then action needed, then unread; unread does not depend on online.
 */
fun RemoteProjectUi.activityBadgeLabel(): String? = when {
    online && showWorkingSpinner() -> "工作中"
    online && requiresUserAction() -> userActionStatusLabel()
    showUnreadBadge() -> "新内容"
    else -> null
}

fun RemoteProjectUi.showWorkingSpinner(): Boolean =
    online && sessions.any { !it.archived && (it.executionStatus == "running" || it.executionStatus == "stopping") }

fun RemoteProjectUi.showUnreadBadge(): Boolean =
    sessions.any { it.showUnreadBadge() }

fun RemoteProjectUi.requiresUserAction(): Boolean =
    online && sessions.any { !it.archived && (it.executionStatus == "waiting_permission" || it.executionStatus == "waiting_user") }

private fun RemoteProjectUi.userActionStatusLabel(): String = when {
    // A pending permission outranks waiting for input when both exist.
    sessions.any { !it.archived && it.executionStatus == "waiting_permission" } -> "等待授权"
    sessions.any { !it.archived && it.executionStatus == "waiting_user" } -> "等待输入"
    else -> "在线"
}

private fun RemoteSessionUi.activityLabel(): String {
    // Any failure to read or parse the marker yields an empty label.
    val parsed = runCatching { parseRemoteInstant(activityMarker(this)) }.getOrNull() ?: return ""
    val today = LocalDate.now(sessionTimeZone)
    val zoned = parsed.atZone(sessionTimeZone)
    val date = zoned.toLocalDate()
    // For a 14:05 timestamp: today "14:05", yesterday "昨天 14:05", earlier this year "3月7日 14:05",
    // otherwise with the year; future dates this year take the month-day form.
    return when {
        date == today -> zoned.format(sessionTimeHm)
        date == today.minusDays(1) -> "昨天 ${zoned.format(sessionTimeHm)}"
        date.year == today.year -> zoned.format(sessionTimeMdHm)
        else -> zoned.format(sessionTimeYmdHm)
    }
}

private fun RemoteProjectUi.activityLabel(): String {
    val updatedAt = updatedAt ?: return ""
    val parsed = runCatching { parseRemoteInstant(updatedAt) }.getOrNull() ?: return ""
    val today = LocalDate.now(sessionTimeZone)
    val zoned = parsed.atZone(sessionTimeZone)
    val date = zoned.toLocalDate()
    return when {
        date == today -> zoned.format(sessionTimeHm)
        date == today.minusDays(1) -> "昨天 ${zoned.format(sessionTimeHm)}"
        date.year == today.year -> zoned.format(sessionTimeMdHm)
        else -> zoned.format(sessionTimeYmdHm)
    }
}
