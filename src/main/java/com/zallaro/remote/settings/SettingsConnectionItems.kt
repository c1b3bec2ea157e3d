/*
 * Builds the connection rows of settings: remote service, connection status, add computer and
 * diagnostics, with dividers between them. The first two rows only show the current State values
 * and refresh when those change. The last two are clickable.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.ui.components.DimListItem
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.theme.DimColors
import com.zallaro.remote.ui.theme.DimTheme

@Composable
fun SettingsConnectionItems(
    onOpenAddComputer: () -> Unit,
    c: DimColors,
    remoteManager: State<String?>,
    connectionState: State<ConnectionState>,
    showDiagnosticsDialog: MutableState<Boolean>,
) {
    // The remoteManager value may be null and goes to remoteServiceLabel unchanged. The label is
    // kept to one line.
    DimListItem(
        title = "远程服务",
        trailing = {
            DimText(remoteServiceLabel(remoteManager.value), style = DimTheme.type.label, color = c.mutedForeground, maxLines = 1)
        },
    )
    SettingsDivider()
    DimListItem(
        title = "连接状态",
        trailing = {
            ConnectionStatusTrailing(connectionState.value)
        },
    )
    SettingsDivider()
    DimListItem(
        title = "添加电脑",
        subtitle = "扫码或输入电脑端配对码",
        onClick = onOpenAddComputer,
        trailing = { Chevron(c.mutedForeground) },
    )
    SettingsDivider()
    // The click lambda is remembered without keys, so one instance lasts across recompositions. It
    // only sets showDiagnosticsDialog to true, and whatever observes that state opens the dialog.
    DimListItem(
        title = "连接诊断",
        subtitle = "查看服务、通知和最近重连原因",
        onClick = remember { { showDiagnosticsDialog.value = true } },
        trailing = { Chevron(c.mutedForeground) },
    )
}
