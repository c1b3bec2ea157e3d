package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import kotlin.math.roundToInt

// A scrollable, hunk-navigable diff view with a line-wrap toggle.
@Composable
private fun RemoteDiffViewer(
    content: String,
    horizontalScroll: ScrollState,
    verticalScroll: ScrollState,
    modifier: Modifier = Modifier,
) {
    val document = remember(content) { remoteDiffDocument(content) }
    // Wrapping is off again whenever new content arrives.
    var wrapsLines by remember(content) { mutableStateOf(false) }
    // The state object itself is kept so navigateToHunk can update the index. A new content value
    // resets it to the first hunk.
    val selectedHunkIndexState = remember(content) { mutableStateOf(0) }
    var selectedHunkIndex by selectedHunkIndexState
    // Offsets are re-measured whenever wrapping changes the layout.
    val hunkOffsets = remember(content, wrapsLines) { mutableStateMapOf<Int, Int>() }
    val coroutineScope = rememberCoroutineScope()
    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = DimTheme.colors.surfaceAlt)
                .padding(horizontal = DimTheme.spacing.md, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (document.hunkLineIds.isNotEmpty()) {
                // The counter is shown 1-based, for example "区块 1 / 3" for index 0 of three hunks.
                DimText(
                    text = "区块 ${selectedHunkIndex + 1} / ${document.hunkLineIds.size}",
                    style = DimTheme.type.caption,
                    color = DimTheme.colors.mutedForeground,
                )
                Spacer(Modifier.weight(1f))
                DimIconButton(
                    icon = DimIcons.arrowUp,
                    contentDescription = localizeUiText("上一个区块"),
                    size = 48.dp,
                    iconSize = 16.dp,
                    enabled = selectedHunkIndex > 0,
                    onClick = { navigateToHunk(document, hunkOffsets, coroutineScope, selectedHunkIndexState, verticalScroll, selectedHunkIndex - 1) },
                )
                DimIconButton(
                    icon = DimIcons.arrowDown,
                    contentDescription = localizeUiText("下一个区块"),
                    size = 48.dp,
                    iconSize = 16.dp,
                    enabled = selectedHunkIndex < document.hunkLineIds.size - 1,
                    onClick = { navigateToHunk(document, hunkOffsets, coroutineScope, selectedHunkIndexState, verticalScroll, selectedHunkIndex + 1) },
                )
            } else {
                // Pushes the wrap toggle to the end of the row even when there are no hunks to
                // navigate.
                Spacer(Modifier.weight(1f))
            }
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button) { wrapsLines = !wrapsLines }
                    .padding(horizontal = DimTheme.spacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                DimText(
                    text = "自动换行",
                    style = DimTheme.type.caption,
                    color = DimTheme.colors.foreground.copy(alpha = if (wrapsLines) 1f else 0.6f),
                )
            }
        }
        Column(
            modifier = (
                if (wrapsLines) {
                    // Horizontal scroll is left off here so the width stays bounded and long lines
                    // can wrap.
                    Modifier.fillMaxSize().verticalScroll(verticalScroll)
                } else {
                    // Without wrapping, horizontal scroll gives the content unbounded width, so
                    // each diff line stays on one line and scrolls sideways instead.
                    Modifier.fillMaxSize().verticalScroll(verticalScroll).horizontalScroll(horizontalScroll)
                }
                ).padding(vertical = DimTheme.spacing.xs),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            document.lines.forEach { line ->
                val accentColor = when (line.kind) {
                    RemoteDiffLineKind.Addition -> DimTheme.colors.success
                    RemoteDiffLineKind.Deletion -> DimTheme.colors.destructive
                    RemoteDiffLineKind.Hunk, RemoteDiffLineKind.FileHeader -> DimTheme.colors.tertiaryForeground
                    // Context lines keep a transparent 3dp bar so their text lines up with the
                    // changed lines.
                    RemoteDiffLineKind.Context -> Color.Transparent
                }
                val textColor = when (line.kind) {
                    RemoteDiffLineKind.FileHeader -> DimTheme.colors.mutedForeground
                    else -> DimTheme.colors.foreground
                }
                val rowBackground = when (line.kind) {
                    RemoteDiffLineKind.Addition -> DimTheme.colors.success.copy(alpha = 0.07f)
                    RemoteDiffLineKind.Deletion -> DimTheme.colors.destructive.copy(alpha = 0.07f)
                    RemoteDiffLineKind.Hunk -> DimTheme.colors.surfaceAlt
                    RemoteDiffLineKind.FileHeader -> DimTheme.colors.surfaceAlt.copy(alpha = 0.55f)
                    RemoteDiffLineKind.Context -> Color.Transparent
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min)
                        .background(color = rowBackground)
                        .then(
                            if (line.kind == RemoteDiffLineKind.Hunk) {
                                // Records each hunk row's y offset inside the scrolled column,
                                // keyed by line id, so navigateToHunk can scroll to it. Offsets
                                // arrive only after layout, so a hunk not yet measured has no
                                // entry.
                                Modifier.onGloballyPositioned { coordinates -> hunkOffsets[line.id] = coordinates.positionInParent().y.roundToInt() }
                            } else {
                                Modifier
                            },
                        ),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    DiffLineNumber(number = line.oldLineNumber)
                    DiffLineNumber(number = line.newLineNumber)
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .fillMaxHeight()
                            .background(color = accentColor),
                    )
                    DimText(
                        text = line.text.ifEmpty { " " },
                        style = DimTheme.type.mono,
                        color = textColor,
                        modifier = Modifier
                            .then(if (wrapsLines) Modifier.weight(1f) else Modifier)
                            .padding(horizontal = DimTheme.spacing.sm, vertical = 2.dp),
                    )
                }
            }
        }
    }
}
