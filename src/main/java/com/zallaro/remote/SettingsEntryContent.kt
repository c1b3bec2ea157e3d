/*
 * Draws the settings destination: SettingsScreen's back, account, add-computer and
 * provider-settings callbacks come from helper builders pairing the controller with a
 * NavHostController function reference, while upgrade status is read from the shared
 * AppUpgradeUiState and update checks go through a manual-check callback.
 */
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

internal class SettingsEntryContent(
    private val navController: NavHostController,
    private val appUpgradeState: State<AppUpgradeUiState>,
    private val appUpgradeViewModel: AppUpgradeViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // System back presses use the same navigateBackOneOrRemote reference as the on-screen back
        // button.
        BackHandler(onBack = navigateBackAction(navController, NavHostController::navigateBackOneOrRemote))
        // Reading appUpgradeState.value here recomposes on status changes; updateVersionName is
        // null when no update is available.
        SettingsScreen(
            onBack = navigateBackOneOrRemoteAction(navController, NavHostController::navigateBackOneOrRemote),
            onOpenAccount = navigateToAccountAction(navController, NavHostController::navigateToAccount),
            onOpenAddComputer = navigateToAddComputerAction(navController, NavHostController::navigateToAddComputer),
            onOpenModelProviders = navigateToProviderSettingsAction(navController, NavHostController::navigateToProviderSettings),
            updateVersionName = appUpgradeState.value.available?.versionName,
            updateChecking = appUpgradeState.value.checking,
            onCheckUpdate = CheckUpgradeAction(appUpgradeViewModel),
        )
    }
}
