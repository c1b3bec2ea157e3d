/*
 * Renders a bottom sheet that puts the questions of an ask request to the operator and reports the
 * answers on submit. Each question shows its options as rows and, if allowed, a free-text field.
 * Picked option labels and typed text live in two snapshot state maps keyed by question id, and
 * both are recreated whenever askId changes. Each recomposition runs askAnswers over both maps to
 * build one questionId-to-answers map, which decides whether submit is enabled and is also the
 * value passed to onSubmit. In single-select questions, picking an option and typing text clear
 * each other, while multi-select questions merge both.
 */
package com.zallaro.remote.ui.components.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.zallaro.remote.rcp.AskQuestion
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.ui.components.DimBottomSheet
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.theme.DimTheme

/**
 * 问答面板:列出每题问题 + 选项(可选自定义输入)。纯 UI — 提交时经 [onSubmit] 上报选中的回答。
 *
 * @param request 当前的 [RcpEvent.AskRequested](按 askId 保存作答状态)。
 * @param submitting true = 已发出回答、等待结果 — 两个按钮都置灰。
 * @param onCancel "拒绝"按钮。
 * @param onSubmit 操作者完成回答 — `questionId -> 选中答案`。
 */
@Composable
fun AskUserSheet(
    request: RcpEvent.AskRequested,
    submitting: Boolean = false,
    onCancel: () -> Unit,
    onSubmit: (answers: Map<String, List<String>>) -> Unit,
) {
    val colors = DimTheme.colors
    // Maps question id to the option labels picked. Keying remember on askId means a new request
    // starts with empty selections instead of inheriting answers whose ids may collide.
    val selected = remember(request.askId) { mutableStateMapOf<String, List<String>>() }
    val custom = remember(request.askId) { mutableStateMapOf<String, String>() }

    // 可提交 = 不在提交中、题目非空,且每题至少有一个非空答案(选项或自由填写)。
    val answers = askAnswers(request, selected, custom)
    // all() is true on an empty map, so the questions.isNotEmpty check is what stops a request
    // with no questions from being submittable.
    val canSubmit = !submitting &&
        request.questions.isNotEmpty() &&
        answers.values.all { it.isNotEmpty() }

    // The dismiss callback is empty, so the caller only hears about this sheet through the two
    // buttons.
    DimBottomSheet(onDismiss = {}) {
        // weight with fill = false lets this list shrink to leave room for the button row below
        // without forcing it to full height; past 460dp it scrolls.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .heightIn(max = 460.dp)
                .verticalScroll(rememberScrollState())
        ) {
            request.questions.forEachIndexed { index, question ->
                if (index > 0) Spacer(Modifier.height(DimTheme.spacing.lg))
                DimText(text = questionHeader(question), style = DimTheme.type.label, color = colors.foreground)
                // Null when the question text is blank or already shown as the header, so the text
                // is never printed twice.
                questionBody(question)?.let {
                    Spacer(Modifier.height(DimTheme.spacing.xs))
                    DimText(text = it, style = DimTheme.type.body, color = colors.mutedForeground)
                }
                if (question.multiSelect) {
                    Spacer(Modifier.height(DimTheme.spacing.xs))
                    DimText(text = "可多选", style = DimTheme.type.caption, color = colors.mutedForeground)
                }
                Spacer(Modifier.height(DimTheme.spacing.sm))
                question.options.forEach { option ->
                    val isSel = selected[question.id]?.contains(option.label) == true
                    OptionRow(
                        label = option.label,
                        description = option.description,
                        selected = isSel,
                        onClick = {
                            val current = selected[question.id] ?: emptyList()
                            selected[question.id] = when {
                                // Multi-select toggles, e.g. picked [A, B]: tapping B gives [A],
                                // tapping C gives [A, B, C]. Single-select always replaces, so
                                // tapping the already-picked option keeps it picked.
                                question.multiSelect && isSel -> current.filterNot { it == option.label }
                                question.multiSelect -> current + option.label
                                else -> listOf(option.label)
                            }
                            // 单选时选中某个选项会清空自由填写。
                            if (!question.multiSelect) custom[question.id] = ""
                        },
                    )
                    Spacer(Modifier.height(DimTheme.spacing.xs))
                }
                if (question.allowCustomAnswer) {
                    CustomField(
                        value = custom[question.id].orEmpty(),
                        onChange = {
                            custom[question.id] = it
                            // 单选时键入非空自由填写会清空同题的选项选择。
                            if (!question.multiSelect && it.trim().isNotEmpty()) {
                                // Trimming means typing only spaces leaves the picked option in
                                // place, matching askAnswers, which ignores blank typed text.
                                selected[question.id] = emptyList()
                            }
                        },
                    )
                }
            }
        }
        Spacer(Modifier.height(DimTheme.spacing.md))
        Row(modifier = Modifier.fillMaxWidth()) {
            DimButton(
                text = "拒绝",
                variant = DimButtonVariant.Secondary,
                enabled = !submitting,
                onClick = onCancel,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimButton(
                text = "提交",
                variant = DimButtonVariant.Primary,
                enabled = canSubmit,
                onClick = { if (canSubmit) onSubmit(answers) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * 把每题 UI 状态解析成 `questionId -> answer` 回答列表。多选时,自由填写按换行拆分并与选中项合并去重;
 * 单选时,非空自由填写优先,否则取第一个选中项。
 */
private fun askAnswers(
    request: RcpEvent.AskRequested,
    selected: Map<String, List<String>>,
    custom: Map<String, String>,
): Map<String, List<String>> = request.questions.associate { q ->
    val typed = if (q.allowCustomAnswer) custom[q.id]?.trim().orEmpty() else ""
    // Typed text counts only for questions that allow custom answers; otherwise it is treated as
    // empty even if the map holds text.
    val picked = selected[q.id] ?: emptyList()
    // Multi-select example: picked [A] and typed "B\nA\n  " give [A, B], because duplicates and
    // blank lines are dropped and picked labels keep their order first.
    val answers = if (q.multiSelect) {
        (picked + parseFreeformList(typed)).distinct()
    } else {
        // Single-select example: typed "x" with picked [A] gives [x]; typed blank with picked [A]
        // gives [A]; neither gives an empty list, which blocks submit.
        typed.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: picked.take(1)
    }
    q.id to answers
}

/**
 * Splits on line breaks, trims each line and drops empty ones, so each non-empty line counts as
 * one answer.
 */
private fun parseFreeformList(text: String): List<String> =
    text.lines().map { it.trim() }.filter { it.isNotEmpty() }

// 标题为空时回退到问题文本。
private fun questionHeader(q: AskQuestion): String = q.header.ifBlank { q.question }
/**
 * When the header is blank, questionHeader already returns the question text, so this yields null
 * in that case.
 */
private fun questionBody(q: AskQuestion): String? =
    q.question.takeIf { it.isNotBlank() && it != questionHeader(q) }

@Composable
private fun OptionRow(label: String, description: String?, selected: Boolean, onClick: () -> Unit) {
    val colors = DimTheme.colors
    // A private interaction source with no indication removes the press ripple; the radio dot
    // alone shows selection.
    val interaction = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DimTheme.shapes.lg)
            .background(colors.surfaceAlt)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Radio-style marker: a 16dp ring that turns primary-coloured when selected, with an 8dp
        // filled dot inside.
        Box(
            modifier = Modifier
                .size(16.dp)
                .clip(CircleShape)
                .border(BorderStroke(1.5.dp, if (selected) colors.primary else colors.border), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Box(Modifier.size(8.dp).clip(CircleShape).background(colors.primary))
        }
        Spacer(Modifier.width(DimTheme.spacing.sm))
        Column {
            DimText(text = label, style = DimTheme.type.body, color = colors.foreground)
            // Blank descriptions are skipped so no empty caption line takes up space.
            if (!description.isNullOrBlank()) {
                DimText(text = description, style = DimTheme.type.caption, color = colors.mutedForeground)
            }
        }
    }
}

@Composable
private fun CustomField(value: String, onChange: (String) -> Unit) {
    val colors = DimTheme.colors
    Spacer(Modifier.height(DimTheme.spacing.xs))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DimTheme.shapes.lg)
            .background(colors.surfaceAlt)
            .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm),
    ) {
        // The placeholder sits underneath the text field in the same Box and shows only while the
        // value is empty, so typing hides it.
        if (value.isEmpty()) {
            DimText(text = "或输入自定义回答…", style = DimTheme.type.body, color = colors.mutedForeground)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = DimTheme.type.body.copy(color = colors.foreground),
            cursorBrush = SolidColor(colors.primary),
        )
    }
}
