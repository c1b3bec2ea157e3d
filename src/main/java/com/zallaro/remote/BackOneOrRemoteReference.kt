/*
 * Same behaviour as BackOneOrRemoteLambda: invoking calls navigateBackOneOrRemote on the held
 * controller.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal class BackOneOrRemoteReference(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.navigateBackOneOrRemote()
    }
}
