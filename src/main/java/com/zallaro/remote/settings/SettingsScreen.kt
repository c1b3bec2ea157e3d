/*
 * Builds the Compose settings screen for the remote app. It reads account, connection, keep-alive
 * and preference state from SettingsViewModel as lifecycle-aware flows and lays it out as titled
 * groups of rows. Row taps either call the navigation and update callbacks passed in, or set local
 * flags that open bottom sheets and dialogs drawn after the scaffold. One nullable notice string
 * drives a snackbar that clears itself after a delay. Log export chains the view model's
 * asynchronous export with an Android share chooser, and both failure paths lead to the same
 * notice.
 */
package com.zallaro.remote.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.settings.AppLanguage
import com.zallaro.remote.data.settings.ThemeMode
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimBottomSheet
import com.zallaro.remote.ui.components.DimDialog
import com.zallaro.remote.ui.components.DimDivider
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimListItem
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.components.StatusDot
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import java.io.File
import kotlinx.coroutines.delay

/**
 * Test tag placed on the account row by SettingsAccountEntry, so UI tests can find that row
 * without relying on its localized title.
 */
const val ACCOUNT_SETTINGS_ENTRY_TAG: String = "account-settings-entry"

/**
 * Screen entry point. A null updateVersionName shows "--" in the version row, and a true
 * updateChecking disables the update row. The view model defaults to the one scoped by
 * viewModel(), so callers only pass one to substitute it.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenAddComputer: () -> Unit,
    onOpenModelProviders: () -> Unit,
    updateVersionName: String? = null,
    updateChecking: Boolean = false,
    onCheckUpdate: () -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = viewModel(),
) {
    val colors = DimTheme.colors
    val context = LocalContext.current
    // Each flow is collected only while the lifecycle is at least STARTED, and reading a delegated
    // value recomposes the rows that use it.
    val remoteManager by viewModel.remoteManagerDisplay.collectAsStateWithLifecycle()
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val remoteServiceRunning by viewModel.remoteServiceRunning.collectAsStateWithLifecycle()
    val keepAliveDiagnostics by viewModel.keepAliveDiagnostics.collectAsStateWithLifecycle()
    val lastReconnectReason by viewModel.lastReconnectReason.collectAsStateWithLifecycle()
    val accountDisplay by viewModel.accountDisplay.collectAsStateWithLifecycle()
    val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()
    val appLanguage by viewModel.appLanguage.collectAsStateWithLifecycle()
    // Local UI flags, held with remember for the life of this composition. At most one setter
    // opens each sheet or dialog, and that overlay's own callbacks clear it again.
    var showThemeSheet by remember { mutableStateOf(false) }
    var showLanguageSheet by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }
    var showLogsDialog by remember { mutableStateOf(false) }
    var showDiagnosticsDialog by remember { mutableStateOf(false) }
    // Message for the bottom snackbar. Null means no snackbar is shown.
    var notice by remember { mutableStateOf<String?>(null) }

    // Keyed on the message, so each new non-null text cancels the previous timer and gets the full
    // 2500 ms. Setting the same string again leaves the key unchanged, so the running timer is not
    // restarted.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(2500)
            notice = null
        }
    }

    // Loads keep-alive diagnostics once, when the screen first enters composition.
    LaunchedEffect(Unit) {
        viewModel.refreshKeepAliveDiagnostics()
    }

    // Reloads diagnostics each time the dialog opens. The effect also restarts when the flag turns
    // false, but the if-check makes that run do nothing. On first composition the flag is false,
    // so only the effect above refreshes.
    LaunchedEffect(showDiagnosticsDialog) {
        if (showDiagnosticsDialog) {
            viewModel.refreshKeepAliveDiagnostics()
        }
    }

    DimScaffold(
        modifier = modifier,
        topBar = {
            DimTopBar(
                title = "设置",
                navigationIcon = {
                    Box(modifier = Modifier.clickable(onClick = onBack)) {
                        DimIcon(
                            icon = DimIcons.arrowLeft,
                            tint = colors.foreground,
                        )
                    }
                },
            )
        },
    ) {
        // The Box lets the snackbar be aligned over the scrolling column instead of being added
        // after it.
        Box(modifier = Modifier.fillMaxSize()) {
            // Everything scrolls as one column. Navigation-bar padding keeps the last group clear
            // of the system bar.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.md),
                verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.lg),
            ) {
                SettingsGroup(mobileString("account.title")) {
                    SettingsAccountEntry(
                        display = accountDisplay,
                        onOpenAccount = onOpenAccount,
                    )
                }

                // Untitled group: SettingsGroup skips the header and its spacer when the title is
                // null.
                SettingsGroup(title = null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenModelProviders)
                            .padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted box takes the row's free width, so the chevron stays at the
                        // trailing edge whatever the text length.
                        androidx.compose.foundation.layout.Box(modifier = Modifier.weight(1f)) {
                            DimListItem(
                                title = mobileString("modelProviders.title"),
                                subtitle = mobileString("modelProviders.subtitle"),
                            )
                        }
                        Chevron(colors.mutedForeground)
                    }
                }

                SettingsGroup("远程") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onOpenAddComputer)
                            .padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            DimText(
                                text = "添加电脑",
                                style = DimTheme.type.label,
                                color = colors.foreground,
                            )
                            Spacer(Modifier.height(2.dp))
                            DimText(
                                text = "连接或更换 Windows 端",
                                style = DimTheme.type.caption,
                                color = colors.mutedForeground,
                            )
                        }
                        Chevron(colors.mutedForeground)
                    }
                    SettingsDivider()
                    // Shows the configured remote address, or a placeholder caption when the view
                    // model reports null.
                    DimListItem(
                        title = "远程服地址",
                        subtitle = remoteManager ?: "未配置",
                        trailing = {
                            DimIcon(
                                icon = DimIcons.signal,
                                tint = colors.mutedForeground,
                                size = 18.dp,
                            )
                        },
                    )
                    SettingsDivider()
                    // The subtitle and the trailing status both come from remoteConnectionLabel,
                    // so they always show the same text for a state.
                    DimListItem(
                        title = "连接状态",
                        subtitle = connectionState.remoteConnectionLabel(),
                        trailing = { ConnectionStatusTrailing(connectionState) },
                    )
                    SettingsDivider()
                    // Opening the diagnostics dialog also starts a diagnostics refresh through the
                    // LaunchedEffect keyed on this flag.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showDiagnosticsDialog = true }
                            .padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            DimText(
                                text = "连接诊断",
                                style = DimTheme.type.label,
                                color = colors.foreground,
                            )
                            Spacer(Modifier.height(2.dp))
                            DimText(
                                text = "日志、断线原因",
                                style = DimTheme.type.caption,
                                color = colors.mutedForeground,
                            )
                        }
                        Chevron(colors.mutedForeground)
                    }
                }

                SettingsGroup("后台运行") {
                    // The subtitle depends on whether the remote service is configured, and the
                    // trailing text on whether it runs. Both come from the diagnostics snapshot,
                    // while the diagnostics dialog reads the separate remoteServiceRunning flow.
                    DimListItem(
                        title = "前台服务",
                        subtitle = if (keepAliveDiagnostics.remoteServiceConfigured) "保持浏览器连接" else "手机不能作为服务端",
                        trailing = {
                            DimText(
                                text = if (keepAliveDiagnostics.remoteServiceRunning) "运行中" else "未运行",
                                style = DimTheme.type.label,
                                color = if (keepAliveDiagnostics.remoteServiceRunning) colors.success else colors.mutedForeground,
                            )
                        },
                    )
                    SettingsDivider()
                    DimListItem(
                        title = "通知权限",
                        subtitle = "显示运行状态和权限提示",
                        trailing = {
                            DimText(
                                text = if (keepAliveDiagnostics.notificationPermissionGranted) "已允许" else "未允许",
                                style = DimTheme.type.label,
                                color = if (keepAliveDiagnostics.notificationPermissionGranted) colors.success else colors.mutedForeground,
                            )
                        },
                    )
                    SettingsDivider()
                    // Label, subtitle and tint all branch on the same batteryOptimizationIgnored
                    // flag, so the three agree for any one snapshot.
                    DimListItem(
                        title = "电池优化",
                        subtitle = batteryOptimizationSubtitle(keepAliveDiagnostics),
                        trailing = {
                            DimText(
                                text = batteryOptimizationLabel(keepAliveDiagnostics),
                                style = DimTheme.type.label,
                                color = if (keepAliveDiagnostics.batteryOptimizationIgnored) colors.success else colors.mutedForeground,
                            )
                        },
                        onClick = {
                            val result = if (keepAliveDiagnostics.batteryOptimizationIgnored) {
                                viewModel.openAppDetails()
                            } else {
                                viewModel.openBatteryOptimizationSettings()
                            }
                            if (result.isFailure) {
                                notice = "系统不支持直接打开电池设置"
                            } else {
                                notice = if (keepAliveDiagnostics.batteryOptimizationIgnored) {
                                    "已打开应用信息"
                                } else {
                                    "请在系统设置中允许后台运行"
                                }
                            }
                        },
                    )
                }

                SettingsGroup("外观") {
                    // Tapping only opens the sheet. The theme changes when ThemeSheet reports a
                    // selection.
                    DimListItem(
                        title = "主题",
                        trailing = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                DimText(
                                    text = themeLabel(themeMode),
                                    style = DimTheme.type.label,
                                    color = colors.mutedForeground,
                                )
                                Spacer(Modifier.width(DimTheme.spacing.sm))
                                Chevron(colors.mutedForeground)
                            }
                        },
                        onClick = { showThemeSheet = true },
                    )
                    SettingsDivider()
                    // The label is resolved by appLanguageLabel, so SYSTEM shows the localized
                    // follow-system text rather than a display name.
                    DimListItem(
                        title = mobileString("settings.language"),
                        trailing = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                DimText(
                                    text = appLanguageLabel(appLanguage),
                                    style = DimTheme.type.label,
                                    color = colors.mutedForeground,
                                )
                                Spacer(Modifier.width(DimTheme.spacing.sm))
                                Chevron(colors.mutedForeground)
                            }
                        },
                        onClick = { showLanguageSheet = true },
                    )
                }

                SettingsGroup("存储") {
                    // Only opens a confirmation dialog. Nothing is cleared until the user confirms
                    // there.
                    DimListItem(
                        title = "清除本地缓存",
                        subtitle = "会话、消息草稿",
                        onClick = { showClearDialog = true },
                    )
                    SettingsDivider()
                    DimListItem(
                        title = "导出诊断日志",
                        subtitle = "电脑连接和网络诊断",
                        onClick = { showLogsDialog = true },
                    )
                }

                SettingsGroup("关于") {
                    DimListItem(
                        title = "应用版本",
                        trailing = {
                            DimText(
                                text = updateVersionName ?: "--",
                                style = DimTheme.type.label,
                                color = colors.mutedForeground,
                            )
                        },
                    )
                    SettingsDivider()
                    // While a check runs, the row ignores taps and its caption switches to a
                    // progress text. This keeps onCheckUpdate from being called again before the
                    // running check ends.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !updateChecking, onClick = onCheckUpdate)
                            .padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            DimText(
                                text = "检查 APK 更新",
                                style = DimTheme.type.label,
                                color = colors.foreground,
                            )
                            Spacer(Modifier.height(2.dp))
                            DimText(
                                text = if (updateChecking) "正在检查更新…" else "从 GitHub Release 下载最新 APK",
                                style = DimTheme.type.caption,
                                color = colors.mutedForeground,
                            )
                        }
                        Chevron(colors.mutedForeground)
                    }
                    SettingsDivider()
                    DimListItem(
                        title = "隐私政策",
                        subtitle = "本地保存会话、日志和草稿",
                    )
                }

                // Extra bottom space so the last group can scroll above the snackbar.
                Spacer(Modifier.height(DimTheme.spacing.xl3))
            }

            // Drawn after the column inside the same Box, so the snackbar sits on top of the
            // content, anchored to the bottom.
            if (notice != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(DimTheme.spacing.md),
                ) {
                    // notice is a delegated var, so Kotlin cannot smart-cast it after the null
                    // check; the elvis gives DimSnackbar a non-null String.
                    DimSnackbar(notice ?: "")
                }
            }
        }
    }

    // Overlays sit outside the scaffold and only appear while their flag is set. Each selection
    // persists through the view model first, then closes the sheet.
    if (showThemeSheet) {
        ThemeSheet(
            current = themeMode,
            onSelect = {
                viewModel.setThemeMode(it)
                showThemeSheet = false
            },
            onDismiss = { showThemeSheet = false },
        )
    }

    if (showLanguageSheet) {
        LanguageSheet(
            current = appLanguage,
            onSelect = {
                viewModel.setAppLanguage(it)
                showLanguageSheet = false
            },
            onDismiss = { showLanguageSheet = false },
        )
    }

    // The notice is set as soon as clearCache returns, without waiting for any result from it.
    if (showClearDialog) {
        ClearCacheDialog(
            onConfirm = {
                viewModel.clearCache()
                showClearDialog = false
                notice = "本地缓存已清除"
            },
            onDismiss = { showClearDialog = false },
        )
    }

    // Export and clear both close the dialog at once. Their results arrive later through callbacks
    // and only set the notice.
    if (showLogsDialog) {
        LogsDialog(
            onExport = {
                exportLogs(viewModel, context) { notice = it }
                showLogsDialog = false
            },
            onClear = {
                viewModel.clearLogs { notice = it.fold({ "诊断日志已清除" }, { "日志清除失败" }) }
                showLogsDialog = false
            },
            onDismiss = { showLogsDialog = false },
        )
    }

    // Export here keeps the dialog open. Only "done" or dismissal clears the flag.
    if (showDiagnosticsDialog) {
        DiagnosticsDialog(
            remoteManager = remoteManager,
            connectionState = connectionState,
            remoteServiceRunning = remoteServiceRunning,
            keepAliveDiagnostics = keepAliveDiagnostics,
            lastReconnectReason = lastReconnectReason,
            onExportLogs = { exportLogs(viewModel, context) { notice = it } },
            onDismiss = { showDiagnosticsDialog = false },
        )
    }
}

/**
 * Card-like section: an optional muted header, then the content in a full-width column clipped to
 * the medium shape on the surface color. Callers put SettingsDivider between rows themselves.
 */
@Composable
fun SettingsGroup(
    title: String?,
    content: @Composable () -> Unit,
) {
    val colors = DimTheme.colors
    Column(modifier = Modifier.fillMaxWidth()) {
        if (title != null) {
            DimText(
                text = title,
                style = DimTheme.type.label,
                color = colors.mutedForeground,
            )
            Spacer(Modifier.height(DimTheme.spacing.sm))
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(DimTheme.shapes.md)
                .background(colors.surface),
        ) {
            content()
        }
    }
}

/**
 * Divider between rows inside a group, drawn in the tertiary foreground color.
 */
@Composable
fun SettingsDivider() {
    DimDivider(color = DimTheme.colors.tertiaryForeground)
}

/**
 * With a null display the row shows the localized signed-out title and no subtitle. Otherwise it
 * shows the display's title and subtitle.
 */
@Composable
fun SettingsAccountEntry(
    display: SettingsAccountDisplay?,
    onOpenAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolved during composition and captured by the semantics block below, which is a plain
    // lambda, not a composable one.
    val accessibilityLabel = mobileString("account.openA11yLabel")
    DimListItem(
        title = display?.title ?: mobileString("account.signedOut"),
        subtitle = display?.subtitle,
        onClick = onOpenAccount,
        modifier = modifier
            .testTag(ACCOUNT_SETTINGS_ENTRY_TAG)
            .semantics { contentDescription = accessibilityLabel },
        trailing = { Chevron(DimTheme.colors.mutedForeground) },
    )
}

/**
 * A status dot plus the same connection label shown in the row's subtitle.
 */
@Composable
internal fun ConnectionStatusTrailing(state: ConnectionState) {
    val colors = DimTheme.colors
    // The when has no else branch, so a new ConnectionState subtype has to be mapped here.
    // Connecting and Reconnecting share the primary color, and Offline and NeedsRescan share the
    // muted one.
    val dotColor = when (state) {
        is ConnectionState.Connected -> colors.success
        is ConnectionState.Reconnecting -> colors.primary
        is ConnectionState.Connecting -> colors.primary
        is ConnectionState.Offline -> colors.mutedForeground
        is ConnectionState.NeedsRescan -> colors.mutedForeground
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(color = dotColor)
        Spacer(Modifier.width(DimTheme.spacing.sm))
        DimText(
            text = state.remoteConnectionLabel(),
            style = DimTheme.type.label,
            color = colors.mutedForeground,
            maxLines = 1,
        )
    }
}

// Green or muted dot followed by the signed-in / signed-out label.
@Composable
fun LoginStatusTrailing(signedIn: Boolean) {
    val colors = DimTheme.colors
    val dotColor = if (signedIn) colors.success else colors.mutedForeground
    // The same resource key serves as the signed-out title in SettingsAccountEntry, so both places
    // show the same wording.
    val label = mobileString(if (signedIn) "account.signedIn" else "account.signedOut")
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(color = dotColor)
        Spacer(Modifier.width(DimTheme.spacing.sm))
        DimText(
            text = label,
            style = DimTheme.type.label,
            color = colors.mutedForeground,
            maxLines = 1,
        )
    }
}

/**
 * Trailing chevron for rows that navigate or open a sheet, drawn at 18 dp.
 */
@Composable
internal fun Chevron(tint: Color) {
    DimIcon(
        icon = DimIcons.chevronRight,
        tint = tint,
        size = 18.dp,
    )
}

/**
 * Lists each ThemeMode in declaration order. Tapping a row reports it through onSelect, and
 * closing is left to the caller.
 */
@Composable
private fun ThemeSheet(
    current: ThemeMode,
    onSelect: (ThemeMode) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    DimBottomSheet(onDismiss = onDismiss) {
        DimText(
            text = "主题",
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.md))
        ThemeMode.entries.forEach { mode ->
            val selected = mode == current
            // Only the current mode gets a trailing marker. The others pass null, so no trailing
            // slot is shown.
            DimListItem(
                title = themeLabel(mode),
                onClick = { onSelect(mode) },
                trailing = if (selected) {
                    {
                        // RoundedCornerShape(50) is 50 percent, so the 16 dp box is drawn as a
                        // filled circle.
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                                .background(colors.primary),
                        )
                    }
                } else {
                    null
                },
            )
        }
    }
}

/**
 * Same selection pattern as ThemeSheet, but over every AppLanguage entry.
 */
@Composable
private fun LanguageSheet(
    current: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    DimBottomSheet(onDismiss = onDismiss) {
        DimText(
            text = mobileString("settings.language"),
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.md))
        // The list scrolls on its own and is capped at 520 dp, so a long language list cannot grow
        // the sheet past that height.
        Column(
            modifier = Modifier
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            AppLanguage.entries.forEach { language ->
                val selected = language == current
                DimListItem(
                    title = appLanguageLabel(language),
                    onClick = { onSelect(language) },
                    trailing = if (selected) {
                        {
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
                                    .background(colors.primary),
                            )
                        }
                    } else {
                        null
                    },
                )
            }
        }
    }
}

/**
 * Confirmation before clearing. Cancel only dismisses, and the destructive button calls onConfirm,
 * which clears and closes in the caller.
 */
@Composable
private fun ClearCacheDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    DimDialog(onDismiss = onDismiss) {
        DimText(
            text = "清除本地缓存",
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(
            text = "会话与消息缓存会被清空。Agent 仍是数据源，重新连接后会重新拉取。",
            style = DimTheme.type.body,
            color = colors.mutedForeground,
        )
        Spacer(Modifier.height(DimTheme.spacing.xl))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            DimButton(
                text = "取消",
                onClick = onDismiss,
                variant = DimButtonVariant.Ghost,
            )
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimButton(
                text = "清除",
                onClick = onConfirm,
                variant = DimButtonVariant.Destructive,
            )
        }
    }
}

/**
 * Three full-width stacked actions. Export and clear both report their outcome through the
 * caller's notice, not inside this dialog.
 */
@Composable
private fun LogsDialog(
    onExport: () -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    DimDialog(onDismiss = onDismiss) {
        DimText(
            text = "诊断日志",
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(
            text = "包含本机运行、连接和网络诊断日志。导出前会脱敏 token、secret 和图片 base64。",
            style = DimTheme.type.body,
            color = colors.mutedForeground,
        )
        Spacer(Modifier.height(DimTheme.spacing.xl))
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm),
        ) {
            DimButton(
                text = "导出日志",
                onClick = onExport,
                modifier = Modifier.fillMaxWidth(),
                variant = DimButtonVariant.Primary,
            )
            DimButton(
                text = "清除日志",
                onClick = onClear,
                modifier = Modifier.fillMaxWidth(),
                variant = DimButtonVariant.Destructive,
            )
            DimButton(
                text = "完成",
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                variant = DimButtonVariant.Ghost,
            )
        }
    }
}

/**
 * Sign-out confirmation laid out like ClearCacheDialog, with all text taken from localized
 * resources.
 */
@Composable
fun SignOutDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    DimDialog(onDismiss = onDismiss) {
        DimText(
            text = mobileString("account.signOut"),
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(
            text = mobileString("account.signOutDescription"),
            style = DimTheme.type.body,
            color = colors.mutedForeground,
        )
        Spacer(Modifier.height(DimTheme.spacing.xl))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            DimButton(
                text = mobileString("common.cancel"),
                onClick = onDismiss,
                variant = DimButtonVariant.Ghost,
            )
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimButton(
                text = mobileString("account.signOutConfirm"),
                onClick = onConfirm,
                variant = DimButtonVariant.Destructive,
            )
        }
    }
}

/**
 * Read-only summary made of values the caller already collected. Null address and null reconnect
 * reason fall back to placeholder texts.
 */
@Composable
private fun DiagnosticsDialog(
    remoteManager: String?,
    connectionState: ConnectionState,
    remoteServiceRunning: Boolean,
    keepAliveDiagnostics: KeepAliveDiagnostics,
    lastReconnectReason: String?,
    onExportLogs: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    DimDialog(onDismiss = onDismiss) {
        DimText(
            text = "连接诊断",
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.md))
        // remoteServiceLabel formats the nullable address. The last row shows the raw address or
        // the not-configured placeholder.
        DiagnosticRow("远程服务", remoteServiceLabel(remoteManager))
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DiagnosticRow("连接状态", connectionState.remoteConnectionLabel())
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DiagnosticRow("前台服务", if (remoteServiceRunning) "运行中" else "未运行")
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DiagnosticRow("通知权限", if (keepAliveDiagnostics.notificationPermissionGranted) "已允许" else "未允许")
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DiagnosticRow("最近重连原因", lastReconnectReason ?: "暂无")
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DiagnosticRow("服务地址", remoteManager ?: "未配置")
        Spacer(Modifier.height(DimTheme.spacing.xl))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            DimButton(
                text = "导出日志",
                onClick = onExportLogs,
                variant = DimButtonVariant.Secondary,
            )
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimButton(
                text = "完成",
                onClick = onDismiss,
                variant = DimButtonVariant.Ghost,
            )
        }
    }
}

/**
 * Caption above value. The value is limited to two lines with an ellipsis, so a long address or
 * reconnect reason cannot stretch the dialog.
 */
@Composable
private fun DiagnosticRow(label: String, value: String) {
    val colors = DimTheme.colors
    Column {
        DimText(
            text = label,
            style = DimTheme.type.caption,
            color = colors.mutedForeground,
        )
        Spacer(Modifier.height(2.dp))
        DimText(
            text = value,
            style = DimTheme.type.label,
            color = colors.foreground,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Plain non-composable functions, so these labels can be checked in unit tests without a
 * composition.
 */
internal fun batteryOptimizationLabel(diagnostics: KeepAliveDiagnostics): String =
    if (diagnostics.batteryOptimizationIgnored) "已放行" else "需设置"

internal fun batteryOptimizationSubtitle(diagnostics: KeepAliveDiagnostics): String =
    if (diagnostics.batteryOptimizationIgnored) {
        "系统已允许后台运行"
    } else {
        "关闭系统电池优化，提升锁屏重连稳定性"
    }

/**
 * Exhaustive over the three ThemeMode values, so a new mode has to get a label here.
 */
internal fun themeLabel(mode: ThemeMode): String = when (mode) {
    ThemeMode.SYSTEM -> "跟随系统"
    ThemeMode.LIGHT -> "浅色"
    ThemeMode.DARK -> "深色"
}

/**
 * Composable because the SYSTEM case resolves a localized string. Every other language shows its
 * own displayName.
 */
@Composable
internal fun appLanguageLabel(language: AppLanguage): String =
    if (language == AppLanguage.SYSTEM) mobileString("settings.followSystem") else language.displayName

/**
 * runCatching turns any throw from the URI lookup or the activity launch into a failed Result,
 * which exportLogs reports as an export failure.
 */
private fun shareLogFile(context: Context, file: File): Result<Unit> = runCatching {
    // The authority is the package name plus ".fileprovider". For a package named a.b it is
    // "a.b.fileprovider", and it must match the FileProvider registered for the app. FileProvider
    // throws IllegalArgumentException for a file outside its configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "dim diagnostic logs")
        putExtra(Intent.EXTRA_STREAM, uri)
        // The receiving app gets read access to the content URI only through this grant.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Wrapping in a chooser lets the user pick the target app each time.
    context.startActivity(Intent.createChooser(intent, "导出日志"))
}

/**
 * Chains two stages: the view model writes the log file asynchronously, then the file is shared. A
 * success notice is shown only when both stages succeed.
 */
private fun exportLogs(
    model: SettingsViewModel,
    context: Context,
    notify: (String) -> Unit,
) {
    // A failure in either the file export or the share launch leads to the same failure notice, so
    // the notice does not tell the two apart.
    model.exportLogs { result ->
        result.fold(
            onSuccess = { file ->
                shareLogFile(context, file).fold(
                    onSuccess = { notify("日志已导出") },
                    onFailure = { notify("日志导出失败") },
                )
            },
            onFailure = { notify("日志导出失败") },
        )
    }
}
