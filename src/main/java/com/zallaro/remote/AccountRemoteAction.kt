/*
 * Callback that calls navigateBackToRemote on its held controller when invoked.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal class AccountRemoteAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = navController.navigateBackToRemote()
}
