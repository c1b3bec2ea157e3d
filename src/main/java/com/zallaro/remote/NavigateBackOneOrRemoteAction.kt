/*
 * Turns navigateBackOneOrRemote on a controller into a parameterless callback.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal class NavigateBackOneOrRemoteAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.navigateBackOneOrRemote()
    }
}

/**
 * Takes the back navigation as a parameter, so callers choose it.
 */
internal fun navigateBackOneOrRemoteAction(
    navController: NavHostController,
    navigateBackOneOrRemote: (NavHostController) -> Unit,
): () -> Unit = {
    navigateBackOneOrRemote(navController)
}
