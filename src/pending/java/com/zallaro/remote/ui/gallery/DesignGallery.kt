/*
 * Renders one scrolling demo screen that shows the dim theme's colors and components filled with
 * sample data. DesignGallery stacks titled Section blocks, and each block wraps one demo, while
 * Swatch draws a labelled color tile. The only mutable state is draft, which the text field and
 * the input bar both read and write, so text typed in either one appears in the other. All colors,
 * type styles and shapes are read from DimTheme.
 */
package com.zallaro.remote.ui.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zallaro.remote.ui.components.DimCard
import com.zallaro.remote.ui.components.DimDivider
import com.zallaro.remote.ui.components.DimListItem
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimTextField
import com.zallaro.remote.ui.components.StatusDot
import com.zallaro.remote.ui.components.chat.InputBar
import com.zallaro.remote.ui.theme.DimTheme

/**
 * dim 设计语言演示画廊：色板、组件与各变体一览。
 * 纯展示。
 */
@Composable
fun DesignGallery() {
    val c = DimTheme.colors
    // Held with remember, so the text survives recomposition but resets when the composable leaves
    // the composition; the Text field and Input bar sections both bind to it.
    var draft by remember { mutableStateOf("") }
    // Modifier order matters here: background comes before verticalScroll, so it fills the visible
    // viewport, while padding comes after it, so the 48dp top and 40dp bottom insets scroll with
    // the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(c.background)
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp, top = 48.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        DimText("dim Design System", DimTheme.type.display, c.foreground)
        DimText("shadcn-inspired · 深靛蓝 · border-over-shadow", DimTheme.type.caption, c.mutedForeground)

        // Two rows of four tiles; only surface and surfaceAlt pass a border color, so they are the
        // only tiles drawn with an outline.
        Section("Colors") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Swatch("primary", c.primary); Swatch("success", c.success)
                Swatch("warning", c.warning); Swatch("destructive", c.destructive)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Swatch("surface", c.surface, c.border); Swatch("surfaceAlt", c.surfaceAlt, c.border)
                Swatch("border", c.border); Swatch("muted", c.mutedForeground)
            }
        }

        Section("Buttons") {
            DemoButton()
        }

        Section("Text field") {
            // The value is hoisted: the field shows draft and writes every edit back through the
            // lambda, which triggers recomposition.
            DimTextField(draft, { draft = it }, Modifier.fillMaxWidth(), placeholder = "输入消息…", singleLine = true)
        }

        Section("Card") {
            DimCard(Modifier.fillMaxWidth()) {
                DimText("DimCard", DimTheme.type.label, c.foreground)
                Spacer(Modifier.height(4.dp))
                DimText("hairline border，无阴影。", DimTheme.type.caption, c.mutedForeground)
            }
        }

        Section("List item") {
            DimCard(Modifier.fillMaxWidth()) {
                // onClick is an empty lambda, so the rows are set up as clickable but do nothing
                // when tapped.
                DimListItem(
                    title = "KeyExchange 重构",
                    subtitle = "帮我加 X509 导入 · 3 分钟前",
                    leading = { StatusDot(c.success) },
                    onClick = {},
                )
                DimDivider()
                DimListItem(
                    title = "Remote 连接调试",
                    subtitle = "exit 1 · 1 小时前",
                    leading = { StatusDot(c.mutedForeground) },
                    onClick = {},
                )
            }
        }

        Section("Messages") {
            // Each bubble is built from a different ChatItem variant, so the three message kinds
            // can be compared side by side.
            MessageBubble(ChatItem.UserMessage("帮我实现密钥导入", streaming = false))
            MessageBubble(
                ChatItem.AssistantMessage(
                    "已实现 X509 导入，并补了单测。",
                    trailing = { DimText("14:32", DimTheme.type.caption, c.mutedForeground) },
                ),
            )
            MessageBubble(ChatItem.SystemNotice("连接已恢复", DimTheme.type.caption, c.mutedForeground))
        }

        Section("Thinking") {
            // These assistant entries have empty text and place their content in trailing
            // ThinkingBlock slots, interleaved with tool statuses and user turns.
            Messages(listOf(
                ChatItem.ToolStatus("ToolSearch", "搜索 send_message 工具", "正在处理搜索结果...", success = true, expandable = true),
                ChatItem.UserMessage("帮我实现一个把私钥通过二维码导入的功能。", streaming = false),
                ChatItem.AssistantMessage("", streaming = false, trailing = { ThinkingBlock("用户想要实现一个功能...") }),
                ChatItem.ToolStatus("Agent", "确认是否先自行查看代码", "Perhaps he's asking if I'd first like to look at the code...", success = true, expandable = true),
                ChatItem.ToolStatus("demo-skills:editor-design", "调用 demo-skills:editor-design skill", "", success = true, expandable = true),
                ChatItem.ToolStatus("ToolSearch", "搜索 create_or_modify_file 工具", "create_or_modify_file", success = true, expandable = true),
                ChatItem.UserMessage("好的", streaming = false),
                ChatItem.AssistantMessage("", streaming = false, trailing = { ThinkingBlock("用户说好的...") }),
            ))
        }
        Section("Tool status") {
            // success is passed as null, true and false, so each of the three values appears once;
            // expandable differs between the first entry and the other two.
            Messages(listOf(
                ChatItem.ToolStatus("Bash", "git status --short", success = null, expandable = true),
                ChatItem.ToolStatus("read_file", "读取 build.gradle.kts", "1.2 KB", success = true, expandable = false),
                ChatItem.ToolStatus("edit_file", "修改 Greeter.kt", "已应用 3 处修改", success = false, expandable = false),
            ))
        }

        Section("Permission") {
            Messages(listOf(
                ChatItem.PermissionRequest(toolName = "bash", description = "rm -rf /tmp/cache"),
                ChatItem.PermissionRequest(toolName = "read_file", description = "读取 ~/.ssh/id_ed25519"),
            ))
        }

        Section("Input bar") {
            // The third callback sets draft to an empty string, which also clears the Text field
            // section because both share draft.
            InputBar(draft, { draft = it }, { draft = "" })
        }

        Section("Status") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatusDot(c.success); DimText("已连接", DimTheme.type.caption, c.foreground)
                // This gap adds to the row's 8dp spacing on each side, so the first caption and
                // the second dot end up 8 + 16 + 8 = 32dp apart.
                Spacer(Modifier.width(16.dp))
                StatusDot(c.mutedForeground); DimText("未连接", DimTheme.type.caption, c.foreground)
            }
        }
    }
}

/**
 * Shows a muted label above the given content with 8dp between children; the ColumnScope receiver
 * lets callers use column-only modifiers inside content.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        DimText(title, DimTheme.type.label, DimTheme.colors.mutedForeground)
        content()
    }
}

/**
 * Draws a 56dp tile with its name 4dp below it. clip runs before background, so the fill takes the
 * md shape. When borderColor is non-null, let appends a 1dp border in that same shape, so the
 * outline follows the rounded corners; when it is null, the modifier is returned unchanged.
 */
@Composable
private fun Swatch(name: String, color: Color, borderColor: Color? = null) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(56.dp)
                .clip(DimTheme.shapes.md)
                .background(color)
                .let { if (borderColor != null) it.border(BorderStroke(1.dp, borderColor), DimTheme.shapes.md) else it },
        )
        Spacer(Modifier.height(4.dp))
        DimText(name, DimTheme.type.caption, DimTheme.colors.mutedForeground)
    }
}
