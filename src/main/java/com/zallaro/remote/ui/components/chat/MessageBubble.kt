/*
 * Renders one chat message as a row. User messages sit at the end in a width-capped rounded
 * bubble, with at most one status badge before them. Assistant messages span the full width and
 * render as Markdown. Long-pressing any bubble copies its text and shows a toast, and tapping
 * retries a failed user message. User text is measured against a line cap to decide whether to
 * show a fade overlay and expand/collapse controls, and the expanded flag is local state that
 * resets whenever the text changes.
 */
package com.zallaro.remote.ui.components.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.LocalDimToastState
import com.zallaro.remote.ui.components.MarkdownText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

/**
 * This one cap drives both the overflow measurement and the collapsed maxLines passed to DimText,
 * so the expand control appears exactly when the visible text is cut off.
 */
internal const val USER_MESSAGE_COLLAPSED_MAX_LINES = 10

@Composable
fun MessageBubble(
    text: String,
    isUser: Boolean,
    modifier: Modifier = Modifier,
    queued: Boolean = false,
    sending: Boolean = false,
    failed: Boolean = false,
    onRetry: () -> Unit = {},
) {
    val colors = DimTheme.colors
    val toast = LocalDimToastState.current
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    // Keyed on text, so a bubble reused for different content starts collapsed again instead of
    // carrying over the old expanded state.
    var userMessageExpanded by remember(text) { mutableStateOf(false) }
    
    androidx.compose.foundation.layout.Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // User message status badge (left of bubble)
        if (isUser && failed) {
            // The branches are checked in order, so failed outranks queued and queued outranks
            // sending; a user message with several flags set still shows only one badge.
            FailedBadge(onRetry = onRetry)
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(DimTheme.spacing.sm))
        } else if (isUser && queued) {
            QueuedBadge()
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(DimTheme.spacing.sm))
        } else if (isUser && sending) {
            SendingBadge()
            androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(DimTheme.spacing.sm))
        }

        val foreground = colors.foreground
        // Assistant messages span full width (no gray background)
        val bubbleModifier = if (isUser) {
            Modifier
                .widthIn(max = 320.dp)
                .clip(DimTheme.shapes.md)
                .background(colors.surfaceAlt)
        } else {
            Modifier.fillMaxWidth()
        }
        // Remembered so the same interaction source survives recomposition; with indication set to
        // null below, presses on the bubble draw no ripple.
        val interaction = remember { MutableInteractionSource() }
        // Long press copies the text; a tap retries a failed user message.
        val handleLongClick = {
            clipboard.setText(AnnotatedString(text))
            toast.show("已复制")
        }
        // Remembered with the values it reads, so the lambda stays the same object until isUser,
        // failed or onRetry changes. Taps on assistant bubbles or non-failed user bubbles do
        // nothing.
        val handleClick = remember(isUser, failed, onRetry) {
            {
                if (isUser && failed) {
                    onRetry()
                }
            }
        }
        // combinedClickable is applied before padding, so the tap and long-press area covers the
        // padded region. The padding then insets only the content.
        @OptIn(ExperimentalFoundationApi::class)
        val clickableModifier: androidx.compose.ui.Modifier = bubbleModifier
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onLongClick = handleLongClick,
                onClick = handleClick,
            )
            // User bubbles get inner padding; assistant text uses full width.
            .padding(
                horizontal = if (isUser) 14.dp else 0.dp,
                vertical = if (isUser) 9.dp else 0.dp,
            )
        // Alpha is applied last, so while sending the whole bubble, background included, is drawn
        // at 60% opacity.
        val finalModifier = if (sending) {
            clickableModifier.alpha(0.6f)
        } else {
            clickableModifier
        }
        Box(modifier = finalModifier) {
            if (isUser) {
                val textMeasurer = rememberTextMeasurer()
                val bodyStyle = DimTheme.type.body
                BoxWithConstraints {
                    // The width in pixels left for text inside the bubble, after the 14.dp
                    // horizontal padding is taken from its 320.dp maximum.
                    val widthPx = constraints.maxWidth
                    // Lays the text out off-screen with the same style, width and 10-line ellipsis
                    // limit as the DimText below. hasVisualOverflow is true only when the text
                    // needs more lines than that. An unbounded width cannot be measured
                    // meaningfully, so it counts as no overflow and no expand control appears. The
                    // result is recomputed only when the text, style, width or measurer changes.
                    val hasOverflow = remember(text, bodyStyle, widthPx, textMeasurer) {
                        if (widthPx == Constraints.Infinity) {
                            false
                        } else {
                            textMeasurer.measure(
                                text = AnnotatedString(text),
                                style = bodyStyle,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = true,
                                maxLines = USER_MESSAGE_COLLAPSED_MAX_LINES,
                                constraints = Constraints(maxWidth = widthPx.coerceAtLeast(0)),
                            ).hasVisualOverflow
                        }
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Box {
                            // userMessageMaxLines gives 10 lines when collapsed and Int.MAX_VALUE
                            // when expanded. Ellipsis marks the cut while collapsed; Clip applies
                            // once there is no practical limit.
                            DimText(
                                text,
                                style = bodyStyle,
                                color = foreground,
                                maxLines = userMessageMaxLines(userMessageExpanded),
                                overflow = if (userMessageExpanded) TextOverflow.Clip else TextOverflow.Ellipsis,
                            )
                            // Drawn over the bottom of the text only while collapsed and
                            // overflowing. The 64.dp gradient runs from transparent through 92% to
                            // full surfaceAlt, fading the last lines into the bubble background so
                            // the expand control at the bottom end stays readable.
                            if (hasOverflow && !userMessageExpanded) {
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .fillMaxWidth()
                                        .height(64.dp)
                                        .background(
                                            Brush.verticalGradient(
                                                listOf(
                                                    colors.surfaceAlt.copy(alpha = 0f),
                                                    colors.surfaceAlt.copy(alpha = 0.92f),
                                                    colors.surfaceAlt,
                                                )
                                            )
                                        ),
                                    contentAlignment = Alignment.BottomEnd,
                                ) {
                                    // clickable comes before the padding, so the padded area
                                    // around the label and icon is part of the tap target.
                                    androidx.compose.foundation.layout.Row(
                                        modifier = Modifier
                                            .clickable(onClickLabel = "展开完整消息") { userMessageExpanded = true }
                                            .padding(start = 18.dp, top = 8.dp, bottom = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        DimText(
                                            "展开全文",
                                            style = DimTheme.type.caption,
                                            color = colors.foreground.copy(alpha = 0.68f),
                                        )
                                        androidx.compose.foundation.layout.Spacer(Modifier.width(DimTheme.spacing.xs))
                                        DimIcon(
                                            icon = DimIcons.arrowDown,
                                            tint = colors.foreground.copy(alpha = 0.68f),
                                            size = 14.dp,
                                        )
                                    }
                                }
                            }
                        }
                        // Shown below the text rather than over it, and only for text that
                        // actually overflows. A short message never gets a collapse control even
                        // if the flag were set.
                        if (hasOverflow && userMessageExpanded) {
                            // The outer top padding sits outside the clickable, spacing the row
                            // from the text without enlarging its touch target.
                            androidx.compose.foundation.layout.Row(
                                modifier = Modifier
                                    .padding(top = DimTheme.spacing.xs)
                                    .clickable(onClickLabel = "收起消息") { userMessageExpanded = false }
                                    .padding(start = 18.dp, top = 8.dp, bottom = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                DimText(
                                    "收起",
                                    style = DimTheme.type.caption,
                                    color = colors.foreground.copy(alpha = 0.68f),
                                )
                                androidx.compose.foundation.layout.Spacer(Modifier.width(DimTheme.spacing.xs))
                                DimIcon(
                                    icon = DimIcons.arrowUp,
                                    tint = colors.foreground.copy(alpha = 0.68f),
                                    size = 14.dp,
                                )
                            }
                        }
                    }
                }
            } else {
                // Assistant text has no line cap or measurement, so long replies always show in
                // full.
                MarkdownText(
                    markdown = text,
                    color = foreground,
                )
            }
        }
    }
}

/**
 * Badge shown for a queued user message, using caption text in the muted foreground color.
 */
@Composable
private fun QueuedBadge() {
    DimText(
        "排队中",
        style = DimTheme.type.caption,
        color = DimTheme.colors.mutedForeground,
    )
}

/**
 * Static 14.dp hollow ring in the muted color, marking a message still being sent.
 */
@Composable
private fun SendingBadge() {
    Box(
        modifier = Modifier
            .size(14.dp)
            .clip(CircleShape)
            .border(1.5.dp, DimTheme.colors.mutedForeground, CircleShape)
    )
}

/**
 * 20.dp destructive-colored circle with an exclamation mark. It has its own click handler calling
 * onRetry, so the retry works from the badge as well as from the bubble tap in MessageBubble.
 */
@Composable
private fun FailedBadge(onRetry: () -> Unit) {
    val colors = DimTheme.colors
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(20.dp)
            .clip(CircleShape)
            .background(colors.destructive)
            .clickable(interactionSource = interaction, indication = null, onClick = onRetry),
        contentAlignment = Alignment.Center,
    ) {
        DimText(
            "!",
            style = DimTheme.type.label,
            color = colors.primaryForeground,
        )
    }
}

/**
 * Int.MAX_VALUE acts as no line limit when expanded; collapsed returns the same cap used for
 * measurement, for example false gives 10.
 */
internal fun userMessageMaxLines(expanded: Boolean): Int =
    if (expanded) Int.MAX_VALUE else USER_MESSAGE_COLLAPSED_MAX_LINES
