/*
 * Draws a chat composer pinned to the bottom of the screen. A gradient backdrop follows the soft
 * keyboard and the navigation bar. Inside it sits a rounded card with optional attachment content,
 * a text field and one circular action button, with an optional control rail below the card. On
 * each composition the button's role is worked out from the text, the attachment flag and the run
 * state: it stops a running generation when there is nothing to send, and otherwise sends or
 * queues. inputBarHasSubmittableContent holds the sendability rule, and the shield composable at
 * the end consumes pointer input over its own area.
 */
package com.zallaro.remote.ui.components.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

/**
 * 聊天输入区 — 底部渐变容器 + 圆角输入卡片(可选附件区),卡片下方可选控制栏。
 */
@Composable
fun InputBar(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isRunning: Boolean = false,
    sendWillQueue: Boolean = false,
    onStop: () -> Unit = {},
    placeholder: String = "输入消息…",
    controls: (@Composable () -> Unit)? = null,
    attachments: (@Composable () -> Unit)? = null,
    hasAttachments: Boolean = false,
    requiresNonEmptyText: Boolean = false,
    preservesChatComposerLayout: Boolean = false,
    topPadding: Dp? = null,
) {
    val c = DimTheme.colors
    val keyboard = LocalSoftwareKeyboardController.current
    val textStyle = DimTheme.type.body.copy(color = c.foreground, lineHeight = TextUnit.Unspecified)
    // Sending needs the field enabled and submittable content; for example, value "  " with
    // hasAttachments true and requiresNonEmptyText false gives true, because the attachments alone
    // qualify.
    val canSend = enabled && inputBarHasSubmittableContent(value, hasAttachments, requiresNonEmptyText)
    // Stop mode applies only while running with blank text and no attachments, so it can never be
    // true at the same time as canSend. It ignores enabled, so stopping stays clickable even when
    // the field is disabled.
    val isStop = isRunning && value.isBlank() && !hasAttachments
    val canAct = isStop || canSend
    // The queue state applies only when a send would really happen, so a disabled or empty
    // composer never shows the queue label or caption.
    val willEnqueue = sendWillQueue && canSend
    // Reserving the slot when preservesChatComposerLayout is set keeps the composer's height fixed
    // even with no controls supplied.
    val shouldReserveControlRailSlot = preservesChatComposerLayout || controls != null
    val buttonContentDescription = when {
        isStop -> "停止生成"
        willEnqueue -> "加入队列"
        else -> "发送消息"
    }
    // The semantics and click lambdas are remembered and keyed on the values they capture, so they
    // are rebuilt only when those values change.
    val actionButton: @Composable () -> Unit = {
        val contentDescriptionSemantics: SemanticsPropertyReceiver.() -> Unit = remember(buttonContentDescription) {
            { contentDescription = buttonContentDescription }
        }
        val interactionSource = remember { MutableInteractionSource() }
        val actionClick = remember(isStop, onStop, onSend) {
            {
                // isStop is read from the remembered capture, which is why it is one of the keys;
                // without it a stale mode would be dispatched.
                if (isStop) {
                    onStop()
                } else {
                    onSend()
                }
            }
        }
        Box(
            Modifier
                .size(48.dp)
                .semantics(properties = contentDescriptionSemantics)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = canAct,
                    onClickLabel = buttonContentDescription,
                    role = Role.Button,
                    onClick = actionClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A 36dp visible circle sits centred in the 48dp touch target. Its fill switches to
            // surfaceAlt when no action is possible.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(if (canAct) c.primary else c.surfaceAlt),
                contentAlignment = Alignment.Center,
            ) {
                // The stop square is drawn at 15dp against 18dp for the arrow.
                DimIcon(
                    if (isStop) DimIcons.square else DimIcons.arrowUp,
                    tint = if (canAct) c.primaryForeground else c.mutedForeground,
                    size = if (isStop) 15.dp else 18.dp,
                )
            }
        }
    }

    val inputShape = DimTheme.shapes.lg

    // imePadding comes before background, so the gradient stops above the keyboard.
    // navigationBarsPadding comes after it, so the gradient still paints behind the navigation
    // bar. The backdrop is transparent at the top edge, 90% opaque at 28% of the height and fully
    // opaque at the bottom.
    val outputModifier = modifier
        .fillMaxWidth()
        .imePadding()
        .background(
            Brush.verticalGradient(
                0f to Color.Transparent,
                0.28f to c.background.copy(alpha = 0.9f),
                1f to c.background,
            ),
        )
        .navigationBarsPadding()

    // This shadows the parameter; null falls back to the theme's lg spacing.
    val topPadding = topPadding ?: DimTheme.spacing.lg
    val modifierPadded = outputModifier.padding(top = topPadding).padding(horizontal = DimTheme.spacing.lg)

    Box(modifierPadded, contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
            // The shadow comes before the clip and uses clip = false, so it draws outside the
            // rounded outline while the clip limits only the surface fill.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(5.dp, inputShape, clip = false, ambientColor = c.scrim, spotColor = c.scrim)
                    .clip(inputShape)
                    .background(c.surface),
            ) {
                // Attachment content takes the full card width above the text row.
                attachments?.invoke()
                // Bottom alignment keeps the button level with the last line as the field grows to
                // its six-line limit.
                Row(
                    Modifier.fillMaxWidth().padding(start = DimTheme.spacing.lg, top = 6.dp, end = 6.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // The soft keyboard is shown whenever the field gains focus. A null controller
                    // is skipped.
                    val onFocusChanged = remember(keyboard) {
                        { state: FocusState ->
                            if (state.isFocused) keyboard?.show()
                        }
                    }
                    // A minimum height of 48dp matches the action button's touch target, so a
                    // single-line field and the button line up.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 4.dp)
                            .onFocusChanged(onFocusChanged),
                        enabled = enabled,
                        textStyle = textStyle,
                        maxLines = 6,
                        cursorBrush = SolidColor(c.primary),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                inner()
                                // The placeholder appears only for an empty string, so
                                // whitespace-only input hides it. matchParentSize overlays it
                                // without changing the field's measured size.
                                if (value.isEmpty()) {
                                    Box(Modifier.matchParentSize(), contentAlignment = Alignment.CenterStart) {
                                        DimText(placeholder, style = textStyle, color = c.mutedForeground, maxLines = 1)
                                    }
                                }
                            }
                        },
                    )
                    Spacer(Modifier.width(DimTheme.spacing.xs))
                    actionButton()
                }
                if (willEnqueue) {
                    DimText(
                        text = "发送后进入队列",
                        style = DimTheme.type.caption,
                        color = c.mutedForeground,
                        modifier = Modifier.padding(start = DimTheme.spacing.lg, end = DimTheme.spacing.lg, bottom = DimTheme.spacing.sm),
                    )
                }
            }
            // The rail is a 48dp slot holding a 44dp translucent bordered panel, with the caller's
            // controls layered on top at full slot height.
            if (shouldReserveControlRailSlot) {
                Spacer(Modifier.height(DimTheme.spacing.sm))
                Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.CenterStart) {
                    Box(
                        Modifier.fillMaxWidth().height(44.dp)
                            .shadow(1.dp, DimTheme.shapes.md, false, c.scrim, c.scrim)
                            .clip(DimTheme.shapes.md)
                            .background(c.surfaceAlt.copy(alpha = 0.78f))
                            .border(0.5.dp, c.glassHighlight, DimTheme.shapes.md),
                    )
                    Box(
                        Modifier.fillMaxWidth().height(48.dp).padding(horizontal = DimTheme.spacing.xs),
                        contentAlignment = Alignment.CenterStart,
                    ) { controls?.invoke() }
                }
            }
        }
    }
}

/**
 * Any non-blank text is submittable. Attachments alone count only when requiresNonEmptyText is
 * false, so ("", true, true) gives false and ("", true, false) gives true.
 */
fun inputBarHasSubmittableContent(
    value: String,
    hasAttachments: Boolean,
    requiresNonEmptyText: Boolean,
): Boolean = value.isNotBlank() || (!requiresNonEmptyText && hasAttachments)

/**
 * Swallows all pointer events that land on its area.
 */
@Composable
fun InputBarMenuInteractionShield(modifier: Modifier = Modifier) {
    // The box has no content, so its size comes entirely from the caller's modifier.
    Box(
        modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                // The loop never exits by itself; it ends only when the pointer input coroutine is
                // cancelled.
                while (true) {
                    val event = awaitPointerEvent()
                    // Every change in each event is consumed, so handlers that check consumption
                    // see the events as already handled.
                    event.changes.forEach { it.consume() }
                }
            }
        },
    )
}
