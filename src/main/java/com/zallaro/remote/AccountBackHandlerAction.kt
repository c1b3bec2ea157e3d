/*
 * System back-press callback delegating to navigateBackOneOrRemote on the held controller.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal class AccountBackHandlerAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = navController.navigateBackOneOrRemote()
}
