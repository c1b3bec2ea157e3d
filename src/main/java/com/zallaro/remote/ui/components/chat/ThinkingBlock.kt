/*
 * Shows a tappable header with a thinking-duration label and a chevron, and reveals the thinking
 * text below it when expanded. Expansion is controlled by the caller when `expanded` is passed and
 * otherwise kept in local state. The text is shown in an embedded Android view, padded on the
 * start side and capped at 240dp tall. `formatThinkingDuration` builds the seconds or minutes part
 * of the label.
 */
package com.zallaro.remote.ui.components.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

@Composable
fun ThinkingBlock(
    text: String,
    durationMs: Long? = null,
    modifier: Modifier = Modifier,
    expanded: Boolean? = null,
    onExpandedChange: ((Boolean) -> Unit)? = null,
) {
    val colors = DimTheme.colors
    var localExpanded by remember { mutableStateOf(false) }
    // A non-null `expanded` always wins, so `localExpanded` only matters when the caller passes
    // none.
    val isExpanded = expanded ?: localExpanded
    // Keyed on `durationMs`, so the label is rebuilt only when the duration changes; a null
    // duration gives the bare label with no time.
    val durationLabel = remember(durationMs) {
        durationMs?.let { "思考了 ${formatThinkingDuration(it)}" } ?: "思考"
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        // Re-created when `isExpanded` or the callback changes, so the lambda never flips a stale
        // value. With a callback, the new value goes only to the caller and local state is left
        // untouched.
        val onToggle = remember(isExpanded, onExpandedChange) {
            {
                val next = !isExpanded
                if (onExpandedChange != null) {
                    onExpandedChange(next)
                } else {
                    localExpanded = next
                }
            }
        }

        // `indication = null` makes the whole row toggle without a ripple.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onToggle,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DimText(
                text = durationLabel,
                style = DimTheme.type.label,
                color = colors.mutedForeground,
            )
            Spacer(Modifier.width(DimTheme.spacing.xs))
            // The chevron turns 90 degrees while expanded.
            DimIcon(
                icon = DimIcons.chevronRight,
                tint = colors.mutedForeground,
                modifier = Modifier
                    .size(14.dp)
                    .rotate(if (isExpanded) 90f else 0f),
                size = 14.dp,
            )
        }

        if (isExpanded) {
            Spacer(Modifier.height(DimTheme.spacing.xs))
            val typography = DimTheme.type.caption
            // The Android view takes raw pixels, so the caption's sp size and line height are
            // converted with the current density.
            val textSize = with(LocalDensity.current) { typography.fontSize.toPx() }
            val lineHeight = with(LocalDensity.current) { typography.lineHeight.roundToPx() }
            // `update` checks the text by reference, so scrolling resets to the top only for a new
            // string instance. The adapter gets the text, size, line height and color on every
            // update.
            AndroidView(
                factory = { context -> ThinkingTextRecyclerView(context) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = DimTheme.spacing.md)
                    .heightIn(max = 240.dp)
                    .clipToBounds(),
                update = { view ->
                    val textChanged = view.boundText !== text
                    if (textChanged) view.boundText = text
                    view.lineAdapter.update(text, textSize, lineHeight, colors.mutedForeground.toArgb())
                    if (textChanged) view.scrollToPosition(0)
                },
            )
        }
    }
}

fun formatThinkingDuration(durationMs: Long): String {
    // Negative durations clamp to zero, and integer division truncates, so 1999 ms gives 1 second.
    val totalSeconds = durationMs.coerceAtLeast(0L) / 1000L
    if (totalSeconds < 60L) return "$totalSeconds 秒"

    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    // For example, 125000 ms gives 125 s, which is 2 minutes 5 seconds; 120000 ms has no remainder
    // and takes the minutes-only form.
    return if (seconds > 0L) {
        "$minutes 分 $seconds 秒"
    } else {
        "$minutes 分钟"
    }
}
