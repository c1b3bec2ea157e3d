/*
 * Back callback for provider settings, delegating to navigateBackOneOrRemote on the controller.
 */
package com.zallaro.remote

import androidx.navigation.NavHostController

internal class ProviderSettingsBackAction(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = navController.navigateBackOneOrRemote()
}
