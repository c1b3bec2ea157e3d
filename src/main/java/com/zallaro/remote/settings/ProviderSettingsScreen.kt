/*
 * Shows and edits the model providers of one chosen computer. The view model owns the data and the
 * phase. The screen collects that state and keeps only view state of its own: which provider's
 * detail is open, whether the computer picker is showing, and whether each provider section is
 * collapsed. The device list is pushed into the view model whenever it changes, and each later
 * return to the foreground calls onForeground. A notice is cleared after 2.5 seconds unless tapped
 * away first. The body is picked by phase; in Ready, an open provider id replaces the grouped list
 * with that provider's detail, whose switches and refresh row call back into the view model.
 */
package com.zallaro.remote.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zallaro.remote.rcp.RemoteProviderSettingsItem
import com.zallaro.remote.ui.components.DimBottomSheet
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimListItem
import com.zallaro.remote.ui.components.DimScaffold
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.DimTopBar
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.delay

/**
 * Model providers of one computer: pick the computer, then turn its providers and their models
 * on and off, or refresh a provider. devices are the signed-in user's computers.
 */
@Composable
fun ProviderSettingsScreen(
    devices: List<ProviderComputerOption>,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: ProviderSettingsViewModel = viewModel(),
) {
    // Collected with the lifecycle, so updates are only gathered while the owner is at least
    // started.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // Null shows the provider list. An id opens that provider's detail, but only while the current
    // snapshot still contains a provider with that id.
    val detailProviderId = remember { mutableStateOf<String?>(null) }
    val showComputerPicker = remember { mutableStateOf(false) }
    // Plain remember keeps the flag across recompositions but not across a configuration change or
    // process death.
    val enabledCollapsed = remember(calculation = EnabledProvidersCollapsedState)
    val disabledCollapsed = remember(calculation = DisabledProvidersCollapsedState)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once per composition, so every branch below draws from the same state value.
    val current = state.value
    // Null when no id is open, when there is no snapshot, or when the open provider has left the
    // snapshot. In the last case the list shows again on its own, and the top bar title falls
    // back.
    val provider = current.snapshot?.providers?.firstOrNull { it.id == detailProviderId.value }

    // LaunchedEffect compares keys with equals, so a new but equal device list does not push
    // again.
    LaunchedEffect(devices) { viewModel.setComputers(devices) }
    // Coming back to the foreground reloads the list, which may have changed on the computer.
    DisposableEffect(lifecycleOwner, viewModel) {
        // Adding an observer to an already started lifecycle replays ON_START at once. The flag
        // swallows that first event, so only a real return to the foreground calls onForeground.
        var started = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                if (started) viewModel.onForeground()
                started = true
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned DisposableEffectResult is disposed when lifecycleOwner or viewModel changes
        // or the screen leaves composition.
        ProviderObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on the notice: a new notice restarts the 2500 ms timer. A notice cleared early by a
    // tap turns the key to null, which cancels the pending delay. Consuming after the delay sets
    // the key back to null, which ends the cycle.
    LaunchedEffect(current.notice) {
        if (current.notice != null) {
            delay(2500)
            viewModel.consumeNotice()
        }
    }

    // While a detail is open, the title is the provider's name instead of the screen title.
    DimScaffold(
        modifier = modifier,
        topBar = {
            DimTopBar(
                title = provider?.name ?: mobileString("modelProviders.title"),
                navigationIcon = { ProviderBackButtonContent(provider, onBack, detailProviderId)() },
            )
        },
    ) {
        // The Box lets the notice snackbar sit at the bottom on top of the scrolling column.
        Box(Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(horizontal = DimTheme.spacing.lg, vertical = DimTheme.spacing.md),
                verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.lg),
            ) {
                // Null when nothing is selected or the selected id is not among the computers. The
                // row then shows its fixed label with no online subtitle.
                val computer = current.computers.firstOrNull { it.id == current.selectedComputerId }
                SettingsGroup(title = null) {
                    DimListItem(
                        title = computer?.name ?: "选择电脑",
                        subtitle = computer?.let { if (it.online) "在线" else "离线" },
                        onClick = ShowComputerPickerAction(showComputerPicker),
                        trailing = { DimIcon(DimIcons.chevronRight, DimTheme.colors.mutedForeground, size = 18.dp) },
                    )
                }
                // Only the Ready phase shows provider data; the other phases show a message,
                // placeholders or nothing below the picker row.
                when (current.phase) {
                    ProviderSettingsPhase.SelectComputer -> Unit
                    ProviderSettingsPhase.Loading -> SettingsGroup(title = null) {
                        // Three placeholder rows, each with a spinner, separated by dividers only
                        // between rows.
                        repeat(3) { index ->
                            if (index > 0) SettingsDivider()
                            DimListItem("正在读取模型供应…", trailing = { DimSpinner(size = 18.dp) })
                        }
                    }
                    ProviderSettingsPhase.Disconnected -> ProviderMessage(
                        "providerSettings.computerOfflineTitle",
                        "providerSettings.computerOfflineDescription",
                    )
                    // Both phases share one message.
                    ProviderSettingsPhase.Unsupported, ProviderSettingsPhase.HostDisabled -> ProviderMessage(
                        "providerSettings.hostUnavailableTitle",
                        "providerSettings.hostUnavailableDescription",
                    )
                    ProviderSettingsPhase.Error -> {
                        ProviderMessage(
                            "providerSettings.connectionUnavailableTitle",
                            "providerSettings.connectionUnavailableDescription",
                        )
                        DimButton(
                            text = "重试",
                            variant = DimButtonVariant.Secondary,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = RetryAction(viewModel),
                        )
                    }
                    // Detail wins over the list whenever the open id resolves to a provider in the
                    // current snapshot.
                    ProviderSettingsPhase.Ready -> if (provider != null) {
                        ProviderDetail(viewModel, provider, current)
                    } else {
                        val providers = current.snapshot?.providers.orEmpty()
                        // With no providers, both sections below return early, so this message is
                        // the only thing shown.
                        if (providers.isEmpty()) {
                            SettingsGroup(title = null) { DimListItem("暂无可管理的供应商") }
                        }
                        // Enabled and disabled providers are split by their enabled flag. Each
                        // half collapses on its own, and tapping any row opens the same detail
                        // selector.
                        ProviderSection(
                            title = mobileString("providerSettings.enabledProviders"),
                            providers = providers.filter { it.enabled },
                            collapsed = enabledCollapsed.value,
                            onToggleCollapsed = ToggleEnabledProvidersCollapsed(enabledCollapsed),
                            onOpen = DetailProviderSelector(detailProviderId),
                        )
                        ProviderSection(
                            title = mobileString("providerSettings.disabledProviders"),
                            providers = providers.filterNot { it.enabled },
                            collapsed = disabledCollapsed.value,
                            onToggleCollapsed = ToggleDisabledProvidersCollapsed(disabledCollapsed),
                            onOpen = DetailProviderSelector(detailProviderId),
                        )
                    }
                }
                Spacer(Modifier.height(DimTheme.spacing.xl3))
            }

            // The notice overlays the bottom of the screen. Tapping it consumes it before the
            // timer does.
            current.notice?.let { notice ->
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(DimTheme.spacing.md),
                ) {
                    DimSnackbar(message = notice, onDismiss = viewModel::consumeNotice)
                }
            }
        }
    }

    if (showComputerPicker.value) {
        // Lists every computer, online or not. Dismissing the sheet only hides it and changes no
        // selection.
        DimBottomSheet(onDismiss = { showComputerPicker.value = false }) {
            current.computers.forEach { computer ->
                DimListItem(
                    title = computer.name,
                    subtitle = if (computer.online) "在线" else "离线",
                    onClick = SelectComputerAction(viewModel, computer, showComputerPicker, detailProviderId),
                    trailing = { SelectedComputerCheck(computer, state)() },
                )
            }
        }
    }
}

@Composable
private fun ProviderMessage(titleKey: String, descriptionKey: String) {
    // Both strings are looked up by key, so the callers pass keys rather than display text.
    SettingsGroup(title = null) {
        DimListItem(title = mobileString(titleKey), subtitle = mobileString(descriptionKey))
    }
}

@Composable
private fun ProviderSection(
    title: String,
    providers: List<RemoteProviderSettingsItem>,
    collapsed: Boolean,
    onToggleCollapsed: () -> Unit,
    onOpen: (RemoteProviderSettingsItem) -> Unit,
) {
    // An empty section draws nothing at all, not even its header.
    if (providers.isEmpty()) return
    SettingsGroup(title = null) {
        // The header row shows the provider count as its subtitle, for example "3", and toggles
        // the collapse flag when tapped.
        DimListItem(
            title = title,
            subtitle = providers.size.toString(),
            onClick = onToggleCollapsed,
            trailing = {
                DimIcon(
                    if (collapsed) DimIcons.chevronRight else DimIcons.arrowDown,
                    DimTheme.colors.mutedForeground,
                    size = 18.dp,
                )
            },
        )
        // Each expanded row shows enabled over total models, for example "2/5" when two of five
        // models are on.
        if (!collapsed) {
            providers.forEach { item ->
                SettingsDivider()
                DimListItem(
                    title = item.name,
                    subtitle = "${item.enabledModelCount}/${item.modelCount}",
                    onClick = { onOpen(item) },
                    trailing = { DimIcon(DimIcons.chevronRight, DimTheme.colors.mutedForeground, size = 18.dp) },
                )
            }
        }
    }
}

/**
 * The detail view: a header group with the provider's own toggle and optional refresh row, then
 * one switch per model.
 */
@Composable
private fun ProviderDetail(
    viewModel: ProviderSettingsViewModel,
    provider: RemoteProviderSettingsItem,
    state: ProviderSettingsUiState,
) {
    // While the provider id is pending, every model switch is disabled.
    val pending = provider.id in state.pendingProviderIds
    // While refreshing, the refresh row loses its click handler and shows a spinner, so repeated
    // taps do nothing until the id leaves the set.
    val refreshing = provider.id in state.refreshingProviderIds
    SettingsGroup(title = null) {
        DimListItem(
            title = provider.name,
            subtitle = "${provider.enabledModelCount}/${provider.modelCount}",
            trailing = { ProviderDetailToggle(pending, provider.enabled, provider, ProviderEnabledToggle(viewModel, provider))() },
        )
        // The refresh row exists only when the provider allows refreshing.
        if (provider.actions.canRefresh) {
            SettingsDivider()
            DimListItem(
                title = "刷新",
                onClick = if (refreshing) null else ProviderRefreshAction(viewModel, provider),
                trailing = { if (refreshing) DimSpinner(size = 18.dp) else DimIcon(DimIcons.rotateCw, DimTheme.colors.mutedForeground, size = 18.dp) },
            )
        }
    }
    // A provider with no models shows only the header group.
    if (provider.models.isEmpty()) return
    SettingsGroup(title = null) {
        // Built once per composition and shared by every model row, each of which wraps it with
        // its own model.
        val onModelEnabled = ProviderModelToggle(viewModel, provider)
        provider.models.forEachIndexed { index, model ->
            if (index > 0) SettingsDivider()
            DimListItem(
                title = model.displayName ?: model.name,
                trailing = {
                    ProviderSwitch(
                        checked = model.enabled,
                        enabled = provider.actions.canToggleModels && !pending,
                        onCheckedChange = ModelEnabledToggle(onModelEnabled, model),
                    )
                },
            )
        }
    }
}

/** On/off switch of a provider or a model, in the theme's colours. */
@Composable
internal fun ProviderSwitch(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The thumb has the same color on and off. Only the track changes: the success color when
    // checked, surfaceAlt with a border when unchecked.
    val colors = DimTheme.colors
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = colors.primaryForeground,
            checkedTrackColor = colors.success,
            uncheckedThumbColor = colors.primaryForeground,
            uncheckedTrackColor = colors.surfaceAlt,
            uncheckedBorderColor = colors.border,
        ),
    )
}
