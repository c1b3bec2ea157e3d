/*
 * Wraps navigateBackOneOrRemote on a held NavHostController as a no-argument callback.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal class BackOneOrRemoteLambda(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateBackOneOrRemote()
    }
}
