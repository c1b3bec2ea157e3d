package com.zallaro.remote

import androidx.navigation.NavHostController

/**
 * Binds navController now, giving a no-argument back callback for UI handlers.
 */
internal fun navigateBackOneOrRemoteAction(
    navController: NavHostController,
    navigateBackOneOrRemote: (NavHostController) -> Unit,
): () -> Unit = {
    navigateBackOneOrRemote(navController)
}
