/*
 * Draws the provider settings destination from RemoteHomeViewModel state: each recomposition reads
 * the latest state, turns signed-in devices into ProviderComputerOption rows, and passes them to
 * ProviderSettingsScreen with back callbacks tied to the controller.
 */
package com.zallaro.remote

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zallaro.remote.remote.RemoteHomeState
import com.zallaro.remote.remote.RemoteHomeViewModel
import com.zallaro.remote.settings.ProviderComputerOption
import com.zallaro.remote.settings.ProviderSettingsScreen

internal class RemoteHomeContent(
    private val remoteHomeViewModel: RemoteHomeViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        BackHandler(onBack = RemoteHomeBackHandlerAction(navController))
        // Lifecycle-aware collection; reading value here recomposes this content whenever the
        // state changes.
        val remoteState = remoteHomeViewModel.state.collectAsStateWithLifecycle().value
        // Only SignedIn carries devices, so any other state or a null list yields an empty list;
        // two signed-in devices give two matching options.
        val providerDevices =
            (remoteState as? RemoteHomeState.SignedIn)?.devices?.map { device ->
                ProviderComputerOption(
                    id = device.id,
                    name = device.name,
                    online = device.online,
                )
            }.orEmpty()
        ProviderSettingsScreen(
            devices = providerDevices,
            onBack = ProviderSettingsBackAction(navController),
        )
    }
}
