package com.zallaro.remote

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zallaro.remote.settings.SettingsScreen
import com.zallaro.remote.upgrade.AppUpgradeUiState
import com.zallaro.remote.upgrade.AppUpgradeViewModel

/**
 * Settings destination; every callback is a small action object bound to the shared navController.
 */
internal class SettingsEntryContent(
    private val navController: NavHostController,
    private val appUpgradeState: State<AppUpgradeUiState>,
    private val appUpgradeViewModel: AppUpgradeViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        BackHandler(onBack = SettingsBackHandlerAction(navController))
        SettingsScreen(
            onOpenAccount = SettingsFirstAction(navController),
            onOpenShortcuts = SettingsSecondAction(navController),
            onOpenAbout = SettingsThirdAction(navController),
            onOpenProvider = SettingsFourthAction(navController),
            availableUpgradeVersion = appUpgradeState.value.available?.versionName,
            checkingUpgrade = appUpgradeState.value.checking,
            onCheckUpgrade = CheckUpgradeAction(appUpgradeViewModel),
        )
    }
}
