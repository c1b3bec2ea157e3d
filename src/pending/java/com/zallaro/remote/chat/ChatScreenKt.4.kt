package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zallaro.remote.rcp.RemoteModelDescriptor
import com.zallaro.remote.rcp.RemoteModelProvider
import com.zallaro.remote.rcp.RemoteModelReasoningCapability
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimListItem
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

/**
 * Ranks effort levels from weakest to strongest. Reasoning options are sorted by this list and
 * anything not in it is discarded.
 */
private val remoteReasoningEffortOrder = listOf("none", "minimal", "low", "medium", "high", "xhigh", "max")

@Composable
private fun ChatSettingsMutedBox(text: String) {
    val colors = DimTheme.colors
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DimTheme.shapes.lg)
            .background(colors.surface)
            .padding(DimTheme.spacing.lg),
    ) {
        DimText(text, style = DimTheme.type.body, color = colors.mutedForeground)
    }
}

@Composable
private fun ChatSettingChoiceRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    saving: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = DimTheme.colors
    DimListItem(
        title = title,
        subtitle = subtitle,
        titleColor = if (enabled) colors.foreground else colors.mutedForeground,
        modifier = modifier,
        onClick = if (enabled && !selected && !saving) onClick else null,
        trailing = when {
            // Saving is checked first, so the spinner replaces the check mark while a change is
            // pending.
            saving -> {
                { CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) }
            }

            selected -> {
                { DimIcon(DimIcons.check, colors.primary, size = 18.dp) }
            }

            else -> {
                null
            }
        },
    )
}

@Composable
private fun chatSettingsGroupItemShape(index: Int, count: Int) = when {
    // A lone item rounds all corners; first and last round only their outer edge, and middle items
    // stay square.
    count <= 1 -> RoundedCornerShape(DimTheme.shapes.lg.topStart)
    index == 0 -> RoundedCornerShape(
        topStart = DimTheme.shapes.lg.topStart,
        topEnd = DimTheme.shapes.lg.topStart,
        bottomStart = androidx.compose.foundation.shape.CornerSize(0.dp),
        bottomEnd = androidx.compose.foundation.shape.CornerSize(0.dp),
    )

    index == count - 1 -> RoundedCornerShape(
        topStart = androidx.compose.foundation.shape.CornerSize(0.dp),
        topEnd = androidx.compose.foundation.shape.CornerSize(0.dp),
        bottomStart = DimTheme.shapes.lg.topStart,
        bottomEnd = DimTheme.shapes.lg.topStart,
    )

    else -> RoundedCornerShape(androidx.compose.foundation.shape.CornerSize(0.dp))
}

internal fun chatModeOptions(): List<ChatSettingOption> = listOf(
    ChatSettingOption("agent", "Agent", "直接执行"),
    ChatSettingOption("goal", "Goal", "目标模式"),
)

internal fun toolPermissionOptions(): List<ChatSettingOption> = listOf(
    ChatSettingOption("normal", "默认权限", "读取自动，写入确认"),
    ChatSettingOption("approve-for-me", "智能权限", "Agent 审核工具操作"),
    ChatSettingOption("auto", "完全访问权限", "工具自动执行"),
)

private fun ChatSettingsUiState.modelGroups(): List<ChatModelGroup> {
    return remoteModelGroups(providers)
}

/**
 * Providers with no models are left out entirely.
 */
internal fun remoteModelGroups(providers: List<RemoteModelProvider>): List<ChatModelGroup> {
    return providers.mapNotNull { provider ->
        provider.models.takeIf { it.isNotEmpty() }?.let { ChatModelGroup(provider, it) }
    }
}

internal fun RemoteModelProvider.displayLabel(): String {
    return name.takeIf { it.isNotBlank() } ?: id
}

internal fun RemoteModelDescriptor.displayLabel(): String {
    // Blank names fall through, ending at id.
    return displayName?.takeIf { it.isNotBlank() } ?: name.takeIf { it.isNotBlank() } ?: id
}

internal fun remoteReasoningOptions(capability: RemoteModelReasoningCapability?): List<String> {
    // Unsupported, missing or fixed-mode reasoning offers no choices at all.
    if (capability == null || !capability.supported || capability.mode == "fixed") return emptyList()
    val rawOptions = capability.effortOptions ?: return emptyList()
    val optionSet = rawOptions.toSet()
    // Output follows remoteReasoningEffortOrder, not the provider's order. Unknown values and
    // duplicates are dropped, so ["high", "low", "foo"] becomes ["low", "high"].
    val ordered = remoteReasoningEffortOrder.filter { it in optionSet }
    // A toggleable model that only offers "none" is presented as an off/on switch.
    return if (capability.toggleable == true && capability.mode != "budget" && ordered == listOf("none")) {
        listOf("none", "on")
    } else {
        ordered
    }
}

internal fun remoteResolvedReasoningSelection(
    capability: RemoteModelReasoningCapability?,
    currentEffort: String?,
): String? {
    val options = remoteReasoningOptions(capability)
    return when {
        currentEffort != null && options.contains(currentEffort) -> currentEffort
        options == listOf("none", "on") -> "on"
        else -> options.lastOrNull { it != "none" } ?: options.firstOrNull()
    }
}

/**
 * Unrecognised effort values are shown as-is.
 */
internal fun reasoningEffortLabel(effort: String): String = when (effort) {
    "none" -> "关闭"
    "on" -> "开启"
    "minimal" -> "极低"
    "low" -> "低"
    "medium" -> "中"
    "high" -> "高"
    "xhigh" -> "很高"
    "max" -> "最高"
    else -> effort
}

private fun serviceTierLabel(tier: String): String = when (tier) {
    "priority" -> "Fast"
    "flex" -> "Flex"
    "auto" -> "自动"
    "default" -> "默认"
    else -> tier
}
