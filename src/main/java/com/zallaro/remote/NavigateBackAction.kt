/*
 * Binds a NavHostController to navigateBackOneOrRemote, giving a no-argument callback such as an
 * onBack handler.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal fun navigateBackAction(
    navController: NavHostController,
    navigateBackOneOrRemote: (NavHostController) -> Unit,
): () -> Unit = {
    navigateBackOneOrRemote(navController)
}
