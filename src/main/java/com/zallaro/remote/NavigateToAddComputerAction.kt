/*
 * Binds a NavHostController to navigateToAddComputer, giving a no-argument callback that runs it
 * when invoked.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal fun navigateToAddComputerAction(
    navController: NavHostController,
    navigateToAddComputer: (NavHostController) -> Unit,
): () -> Unit = {
    navigateToAddComputer(navController)
}
