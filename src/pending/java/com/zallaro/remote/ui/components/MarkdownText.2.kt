package com.zallaro.remote.ui.components

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay

// Renders markdown with throttled re-parsing and display math support.
@Composable
internal fun MarkdownText(
    markdown: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    val style = rememberMarkdownRenderStyle(color)
    val latestMarkdown by rememberUpdatedState(markdown)
    var parsedMarkdown by remember { mutableStateOf(markdown) }
    // Starts at creation time, so the first edit after the component appears is throttled against
    // that moment.
    val lastCommitAt = remember { mutableLongStateOf(SystemClock.elapsedRealtimeNanos()) }

    LaunchedEffect(markdown) {
        // Skips the work on first composition, where the parsed text already equals the input.
        if (markdown == parsedMarkdown) return@LaunchedEffect
        if (shouldApplyMarkdownWithoutThrottle(markdown, parsedMarkdown)) {
            parsedMarkdown = markdown
            // Records when this commit happened, so the next throttle delay is measured from here.
            lastCommitAt.longValue = SystemClock.elapsedRealtimeNanos()
            return@LaunchedEffect
        }

        val delayMillis = markdownThrottleDelayMillis(
            nowNanos = SystemClock.elapsedRealtimeNanos(),
            lastCommitNanos = lastCommitAt.longValue
        )
        if (delayMillis > 0L) {
            delay(delayMillis)
        }
        // A newer markdown restarts this effect and cancels the pending delay, so the text
        // committed after waiting is the latest value, not the one captured at launch.
        if (latestMarkdown != parsedMarkdown) {
            parsedMarkdown = latestMarkdown
            lastCommitAt.longValue = SystemClock.elapsedRealtimeNanos()
        }
    }

    val preparedMath = remember(parsedMarkdown) { prepareMarkdownMathCached(parsedMarkdown) }
    CompositionLocalProvider(localMarkdownInlineMath provides preparedMath.inlineMath) {
        Column(
            modifier,
            verticalArrangement = Arrangement.spacedBy(style.containerGap)
        ) {
            preparedMath.parts.forEach { part ->
                when (part) {
                    is MarkdownSourcePart.Markdown -> {
                        // Keyed on each part's own source, so parts whose text is unchanged are
                        // not parsed again.
                        val node = remember(part.source) { parseMarkdownCached(part.source) }
                        MarkdownBlocks(node = node, style = style)
                    }
                    is MarkdownSourcePart.DisplayMath -> MarkdownDisplayMath(part.latex, part.raw, color)
                    else -> Unit
                }
            }
        }
    }
}
