package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimMiddleEllipsisText
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

// Follow-up queue panel: lists queued and steering messages with edit, steer and remove actions.
@Composable
private fun FollowUpQueuePanel(
    pending: List<PendingSend>,
    supportsSessionSteer: Boolean,
    editingClientId: String?,
    onEdit: (String) -> Unit,
    onSteer: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    val colors = DimTheme.colors
    // Only queued and steering messages are listed. Pending sends in any other state never appear
    // here.
    val queued = pending.filter {
        it.state == PendingSendState.QUEUED || it.state == PendingSendState.STEERING
    }
    // With nothing to list, the panel emits nothing at all, header included.
    if (queued.isEmpty()) return

    // While any message is steering, the steer action is disabled on every other row, so the panel
    // starts at most one steer at a time.
    val anySteering = queued.any { it.state == PendingSendState.STEERING }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.xs),
        verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.xs),
    ) {
        DimText(
            "队列 · ${queued.size}",
            style = DimTheme.type.caption,
            color = colors.mutedForeground,
        )
        // A 144dp cap with vertical scroll shows about three 48dp rows (3 × 48 = 144) before the
        // list scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 144.dp)
                .clip(DimTheme.shapes.md)
                .background(colors.surface)
                .border(
                    0.5.dp,
                    colors.border.copy(alpha = colors.border.alpha * 0.4f),
                    DimTheme.shapes.md,
                )
                .verticalScroll(rememberScrollState()),
        ) {
            queued.forEach { send ->
                val editing = send.clientId == editingClientId
                // The message being edited gets no row while editing, yet the header count still
                // includes it.
                if (!editing) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .padding(start = DimTheme.spacing.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1 lets the text take the leftover width, so the action controls
                        // keep their natural size.
                        DimMiddleEllipsisText(
                            send.text,
                            style = DimTheme.type.body,
                            color = colors.foreground,
                            modifier = Modifier.weight(1f),
                        )
                        // Only queued messages can be edited. A steering message is already being
                        // sent, so it has no edit action.
                        if (send.state == PendingSendState.QUEUED) {
                            // A 48dp minimum height keeps the edit target a comfortable touch
                            // size.
                            Box(
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .clickable { onEdit(send.clientId) }
                                    .padding(horizontal = DimTheme.spacing.md),
                                contentAlignment = Alignment.Center,
                            ) {
                                DimText("编辑", style = DimTheme.type.label, color = colors.primary)
                            }
                        }
                        // A steering row shows only a status caption. A queued row offers steering
                        // only when the session supports it.
                        if (send.state == PendingSendState.STEERING) {
                            DimText(
                                "插入中…",
                                style = DimTheme.type.caption,
                                color = colors.mutedForeground,
                                modifier = Modifier.padding(horizontal = DimTheme.spacing.md),
                            )
                        } else if (supportsSessionSteer) {
                            DimText(
                                "插入当前轮",
                                style = DimTheme.type.label,
                                color = if (anySteering) colors.mutedForeground else colors.primary,
                                modifier = Modifier
                                    .clickable(enabled = !anySteering) { onSteer(send.clientId) }
                                    .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.md),
                            )
                        }
                        // Removal is likewise limited to queued messages. A steering row has no
                        // remove button.
                        if (send.state == PendingSendState.QUEUED) {
                            DimIconButton(
                                icon = DimIcons.x,
                                contentDescription = "从队列移除",
                                size = 48.dp,
                                iconSize = 18.dp,
                                onClick = { onRemove(send.clientId) },
                            )
                        }
                    }
                }
            }
        }
    }
}
