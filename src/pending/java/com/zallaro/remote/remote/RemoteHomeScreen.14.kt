package com.zallaro.remote.remote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.StatusDot
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

/**
 * One session line under a project. It shows a status indicator, title, detail and activity, plus
 * a chevron when the session can be opened.
 */
@Composable
private fun SessionProjectionRow(
    project: RemoteProjectUi,
    session: RemoteSessionUi,
    connecting: Boolean,
    interactionBlocked: Boolean,
    onOpenSession: (computerId: String, projectId: String, endpointId: String?, sessionId: String) -> Unit,
) {
    val colors = DimTheme.colors
    val navigationEnabled = remoteSessionNavigationEnabled(project = project, session = session, connecting = connecting)
    // A muted title marks a row that can't be opened, matching the missing chevron.
    val primaryColor = if (navigationEnabled) colors.foreground else colors.mutedForeground
    val activity = session.activityLabel()
    val detail = session.detailLabel(project = project, connecting = connecting)
    val showWorkingSpinner = session.showWorkingSpinner(
        project = project,
        connecting = connecting,
    )
    // The leading indicators are exclusive. The working spinner wins over the action dot, and the
    // dot wins over the unread badge, so at most one of the three shows.
    val showActionDot = !showWorkingSpinner && session.requiresUserAction(
        project = project,
        connecting = connecting,
    )
    val showNewBadge = !showWorkingSpinner && !showActionDot && session.showUnreadBadge()
    // The clickable is enabled only when navigation is. While interactionBlocked is set, the row
    // stays enabled but the tap is dropped before onOpenSession.
    Column(modifier = Modifier.fillMaxWidth().clickable(enabled = navigationEnabled, onClick = {
        if (!interactionBlocked) {
            onOpenSession(project.computerId, project.id, project.endpointId, session.id)
        }
    })) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 16.dp,
                vertical = 11.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (showWorkingSpinner) {
                DimSpinner(size = 14.dp)
                Spacer(Modifier.width(10.dp))
            } else if (showActionDot) {
                StatusDot(
                    color = colors.primary,
                    size = 8.dp,
                )
                Spacer(Modifier.width(12.dp))
            }
            // The weight gives the text column all leftover width. That keeps the activity label
            // and chevron at full size, and the title and detail ellipsize instead.
            Column(modifier = Modifier.weight(1f)) {
                DimText(
                    text = session.title.ifBlank { "未命名会话" },
                    style = DimTheme.type.body,
                    color = primaryColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DimText(
                        text = detail,
                        style = DimTheme.type.caption,
                        color = colors.mutedForeground,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (showNewBadge) {
                        Spacer(Modifier.width(6.dp))
                        RemoteStatusBadge("新内容")
                    }
                }
            }
            if (activity.isNotBlank()) {
                Spacer(Modifier.width(12.dp))
                DimText(
                    text = activity,
                    style = DimTheme.type.caption,
                    color = colors.mutedForeground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (navigationEnabled) {
                Spacer(Modifier.width(8.dp))
                DimIcon(
                    icon = DimIcons.chevronRight,
                    tint = colors.mutedForeground,
                    size = 16.dp,
                )
            }
        }
    }
}

private fun RemoteProjectUi.headerSubtitle(device: RemoteDeviceUi): String {
    // For example, "box · 在线 · 3 个会话". A blank device name falls back to a placeholder.
    val computerName = "${device.name.ifBlank { "未命名机器" }} · ${connectionStatusLabel()} · ${sessionCountLabel()}"
    return computerName
}

private fun RemoteProjectUi.displayTitle(): String {
    // The builtin project always gets a fixed title, whatever its name holds.
    return if (isBuiltinProject(this)) "工作区" else name.ifBlank { "未命名工作空间" }
}

private fun RemoteProjectUi.connectionStatusLabel(): String {
    return if (online) "在线" else "离线"
}

private fun RemoteProjectUi.sessionCountLabel(): String {
    return if (sessionCount == 1) "1 个会话" else "$sessionCount 个会话"
}
