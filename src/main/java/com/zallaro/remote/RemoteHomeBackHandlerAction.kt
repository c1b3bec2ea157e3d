/*
 * System back-press callback that calls navigateBackOneOrRemote on its stored controller.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal class RemoteHomeBackHandlerAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = navController.navigateBackOneOrRemote()
}
