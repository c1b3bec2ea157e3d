package com.zallaro.remote.chat

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun navigateToHunk(
    index: Int,
    document: RemoteDiffDocument,
    activeHunk: MutableState<Int>,
    rowOffsets: SnapshotStateMap<Int, Int>,
    verticalScroll: ScrollState,
    scope: CoroutineScope,
) {
    // An out-of-range index is ignored and leaves the active hunk unchanged.
    if (index !in document.hunkLineIds.indices) return
    activeHunk.value = index
    // Scrolls only once the row's offset has been recorded. Before that, only the highlighted hunk
    // changes.
    rowOffsets[document.hunkLineIds[index]]?.let { offset ->
        scope.launch { verticalScroll.animateScrollTo(offset) }
    }
}

@Composable
private fun Divider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(DimTheme.colors.border.copy(alpha = 0.72f)),
    )
}

@Composable
private fun OmittedItemsNotice(
    count: Int,
    noun: String,
) {
    // Zero or a negative count renders nothing.
    if (count <= 0) return
    DimText(
        text = "还有 $count $noun未显示",
        style = DimTheme.type.caption,
        color = DimTheme.colors.mutedForeground,
        modifier = Modifier.padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
    )
}

@Composable
private fun DiffLineNumber(value: Int?) {
    Box(
        modifier = Modifier
            .width(34.dp)
            .fillMaxHeight()
            .background(DimTheme.colors.surfaceAlt.copy(alpha = 0.55f))
            .padding(horizontal = 3.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        // A null number leaves the cell blank but keeps its width, so columns stay aligned.
        DimText(
            value?.toString().orEmpty(),
            style = DimTheme.type.mono,
            color = DimTheme.colors.tertiaryForeground,
        )
    }
}

fun remoteDiffDisplayText(content: String): String {
    return remoteDiffDisplayResult(content).text
}

fun remoteDiffDisplayResult(content: String): RemoteDiffDisplayResult {
    // Size of the whole content, reported even when the display text is truncated.
    val totalBytes = content.toByteArray(Charsets.UTF_8).size
    var bytes = 0
    var offset = 0
    while (offset < content.length) {
        val codePoint = Character.codePointAt(content, offset)
        // UTF-8 length of the code point; unpaired surrogates count as one byte.
        bytes += when {
            codePoint <= 0x7f -> 1
            codePoint <= 0x7ff -> 2
            codePoint in 0xd800..0xdfff -> 1
            codePoint <= 0xffff -> 3
            else -> 4
        }
        // Stops when the running total first exceeds 65536. The cut ends before the current code
        // point, so the kept prefix is at most 65536 bytes and never splits a surrogate pair. For
        // example, 65537 ASCII characters keep the first 65536.
        if (bytes > 65536) {
            return RemoteDiffDisplayResult(
                content.substring(0, offset) + "\n\n… 差异过大，已截断显示",
                totalBytes,
                true,
            )
        }
        offset += Character.charCount(codePoint)
    }
    return RemoteDiffDisplayResult(content, totalBytes, false)
}
