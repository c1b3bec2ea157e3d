/*
 * Draws the account destination: a BackHandler catches system back presses while this content is
 * composed, and AccountScreen gets separate back and open-remote callbacks, each built around the
 * same controller.
 */
package com.zallaro.remote

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zallaro.remote.settings.AccountScreen

internal class AccountRouteContent(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        BackHandler(onBack = AccountBackHandlerAction(navController))
        AccountScreen(
            onBack = AccountBackAction(navController),
            onOpenRemote = AccountRemoteAction(navController),
        )
    }
}
