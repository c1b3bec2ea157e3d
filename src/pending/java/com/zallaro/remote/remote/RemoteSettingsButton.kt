package com.zallaro.remote.remote

import androidx.compose.runtime.Composable
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.icons.DimIcons

@Composable
private fun RemoteSettingsButton(onOpenSettings: () -> Unit) {
    // Settings icon button that forwards clicks straight to onOpenSettings.
    DimIconButton(icon = DimIcons.settings, onClick = onOpenSettings)
}
