@file:JvmName("ChatScreenKt")

package com.zallaro.remote.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimDialog
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimTextField
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.delay

/**
 * Part of the chat screen file: the goal objective dialog, which lets the user
 * type an objective, focuses the field when shown and confirms or dismisses it.
 */
@Composable
private fun GoalObjectiveDialog(
    objective: String,
    onObjectiveChange: (String) -> Unit,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    // Only the trimmed text is confirmed and checked, so whitespace-only input cannot confirm. For
    // example, "  fix login  " is sent as "fix login".
    val normalizedObjective = objective.trim()
    val canConfirm = normalizedObjective.isNotEmpty()
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on the remembered requester, so this runs once per time the dialog enters composition,
    // not on every keystroke. The delay gives the dialog content time to compose before focus is
    // requested.
    LaunchedEffect(focusRequester) {
        // Focus first, then explicitly request the soft keyboard.
        delay(100)
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    DimDialog(onDismiss = onDismiss) {
        DimText(
            text = "设置目标",
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(
            text = "目标会作为 Goal 模式的执行方向，确认后切换到 Goal。",
            style = DimTheme.type.body,
            color = colors.mutedForeground,
        )
        Spacer(Modifier.height(DimTheme.spacing.lg))
        // The field shows the untrimmed value so the user's own spacing is kept while typing.
        DimTextField(
            value = objective,
            onValueChange = onObjectiveChange,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
            placeholder = "例如：分析世界杯战况并给出结论",
            minLines = 3,
            maxLines = 4,
            imeAction = ImeAction.Done,
            onImeAction = { if (canConfirm) onConfirm(normalizedObjective) },
        )
        Spacer(Modifier.height(DimTheme.spacing.lg))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            DimButton(
                text = "取消",
                onClick = onDismiss,
                variant = DimButtonVariant.Ghost,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(DimTheme.spacing.sm))
            // Both buttons use weight(1f), so they share the row width equally.
            DimButton(
                text = "确认",
                onClick = { onConfirm(normalizedObjective) },
                enabled = canConfirm,
                variant = if (canConfirm) DimButtonVariant.Primary else DimButtonVariant.Secondary,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
