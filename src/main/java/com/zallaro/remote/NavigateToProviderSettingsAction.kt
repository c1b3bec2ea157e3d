/*
 * Binds a NavHostController to navigateToProviderSettings, giving a no-argument callback that runs
 * it when invoked.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal fun navigateToProviderSettingsAction(
    navController: NavHostController,
    navigateToProviderSettings: (NavHostController) -> Unit,
): () -> Unit = {
    navigateToProviderSettings(navController)
}
