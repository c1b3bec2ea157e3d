/*
 * Binds a NavHostController to navigateToAccount, giving a no-argument callback that runs it when
 * invoked.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal fun navigateToAccountAction(
    navController: NavHostController,
    navigateToAccount: (NavHostController) -> Unit,
): () -> Unit = {
    navigateToAccount(navController)
}
