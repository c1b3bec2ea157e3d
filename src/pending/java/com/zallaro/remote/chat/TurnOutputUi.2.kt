package com.zallaro.remote.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallaro.remote.rcp.RcpTurnArtifact
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimMiddleEllipsisText
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.chat.RcpFileCard
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

// Draws a single turn artifact: a file card when its file is present,
// otherwise a muted row marking the artifact as unavailable.
@Composable
private fun ArtifactRow(sessionId: String, artifact: RcpTurnArtifact) {
    // Reading the property once into a local lets the null check smart-cast it and keeps both
    // branches working from the same value.
    val file = artifact.file
    if (file != null) {
        RcpFileCard(
            sessionId,
            file.fileId,
            artifact.name,
            file.mediaType,
            file.size,
            file.version,
            false,
            modifier = Modifier
                .fillMaxWidth()
                .padding(DimTheme.spacing.xs),
        )
    } else {
        // This row is plain layout with no click handling, since there is no file to open.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DimIcon(DimIcons.file, DimTheme.colors.mutedForeground, size = 18.dp)
            Spacer(Modifier.width(DimTheme.spacing.sm))
            // weight(1f) gives the name only the width left after the icon and the trailing label,
            // so a long name is shortened in the middle rather than pushing the label off the row.
            DimMiddleEllipsisText(
                artifact.name,
                DimTheme.type.body,
                DimTheme.colors.mutedForeground,
                Modifier.weight(1f),
            )
            DimText("不可用", DimTheme.type.caption, DimTheme.colors.tertiaryForeground)
        }
    }
}
