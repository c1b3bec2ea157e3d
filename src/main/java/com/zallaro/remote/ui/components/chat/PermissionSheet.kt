/*
 * Shows a tool permission request in a bottom sheet the user cannot dismiss, so they must tap a
 * button to answer it. pcSortedPermissionChoices turns the request's options into ordered,
 * labelled choices, and each choice becomes a full-width button. The option kind decides which
 * callback a button fires. While submitting is true, every button is disabled.
 */
package com.zallaro.remote.ui.components.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallaro.remote.chat.ChatItem
import com.zallaro.remote.rcp.PermissionOption
import com.zallaro.remote.ui.components.DimBottomSheet
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

@Composable
fun PermissionSheet(
    request: ChatItem.PermissionRequest,
    submitting: Boolean = false,
    onAllowOnce: () -> Unit,
    onAllowAlways: () -> Unit,
    onDeny: () -> Unit,
) {
    val colors = DimTheme.colors
    val choices = pcSortedPermissionChoices(request.options)

    // The empty onDismiss and dismissible = false leave the buttons as the only way to close the
    // sheet.
    DimBottomSheet(onDismiss = {}, dismissible = false) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DimIcon(DimIcons.shieldAlert, tint = colors.warning, size = 16.dp)
            Spacer(Modifier.width(DimTheme.spacing.xs + 2.dp))
            DimText("需要授权", style = DimTheme.type.label, color = colors.warning)
        }
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(request.toolName, style = DimTheme.type.label, color = colors.foreground)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            // Null or blank input is skipped. Anything longer than six lines is cut off with an
            // ellipsis.
            request.toolInput?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(DimTheme.spacing.xs))
                DimText(it, style = DimTheme.type.mono, color = colors.foreground, maxLines = 6, overflow = TextOverflow.Ellipsis)
            }
            request.reason?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(DimTheme.spacing.sm))
                DimText(it, style = DimTheme.type.caption, color = colors.mutedForeground)
            }
        }

        Spacer(Modifier.height(DimTheme.spacing.lg))

        // Spacers go only between buttons, so no gap appears before the first one.
        choices.forEachIndexed { index, choice ->
            if (index > 0) Spacer(Modifier.height(DimTheme.spacing.sm))
            // Both reject_once and reject_always fall into the else branch and call onDeny.
            DimButton(
                text = choice.label,
                onClick = when (choice.kind) {
                    "allow_all" -> onAllowAlways
                    "allow_once" -> onAllowOnce
                    else -> onDeny
                },
                variant = choice.variant,
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// Falls back to deny / allow-once when no usable options are offered.
private fun pcSortedPermissionChoices(options: List<PermissionOption>): List<PermissionChoice> {
    // The first ifEmpty handles an empty options list. The second handles a list where every kind
    // is unknown: for example, a single "custom" option is filtered away and the
    // reject_once/allow_once pair is used instead. Duplicate kinds are not removed, so each
    // duplicate gets its own button.
    return options
        .ifEmpty {
            listOf(
                PermissionOption("reject_once", "reject_once"),
                PermissionOption("allow_once", "allow_once"),
            )
        }
        .filter { it.kind == "reject_once" || it.kind == "reject_always" || it.kind == "allow_once" || it.kind == "allow_all" }
        .ifEmpty {
            listOf(
                PermissionOption("reject_once", "reject_once"),
                PermissionOption("allow_once", "allow_once"),
            )
        }
        .sortedBy { option -> optionRank(option.kind) }
        .map { option ->
            when (option.kind) {
                "allow_all" -> PermissionChoice(option.kind, "始终允许", DimButtonVariant.Secondary)
                "allow_once" -> PermissionChoice(option.kind, "允许", DimButtonVariant.Primary)
                else -> PermissionChoice(option.kind, "拒绝", DimButtonVariant.DestructiveGhost)
            }
        }
}

/**
 * Sets the button order as reject, then allow once, then allow always. For example, [allow_all,
 * allow_once, reject_always] becomes [reject_always, allow_once, allow_all]. Because sortedBy is
 * stable, the two reject kinds keep their input order.
 */
private fun optionRank(kind: String): Int {
    return when {
        kind.startsWith("reject") -> 0
        kind == "allow_once" -> 1
        kind == "allow_all" -> 2
        else -> 3
    }
}
