/*
 * Back callback that delegates to navigateBackOneOrRemote on its stored controller.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal class AccountBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = navController.navigateBackOneOrRemote()
}
