/*
 * Registers the chat, chat settings, settings, provider settings and account screens on the app's
 * navigation graph. Each route passes its back stack entry to a content object, and most of those
 * objects share the remote home view model and the nav controller. Chat and chat settings each
 * have two routes. One carries computer and project ids, and the other carries only an endpoint
 * and a session.
 */
package com.zallaro.remote

import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.zallaro.remote.remote.RemoteHomeViewModel
import com.zallaro.remote.upgrade.AppUpgradeUiState
import com.zallaro.remote.upgrade.AppUpgradeViewModel

/**
 * The chat, chat settings, settings, model provider and account destinations of DimRemoteApp's
 * NavHost, which calls this function.
 */
internal fun NavGraphBuilder.dimRemoteAppScreenRoutes(
  remoteHomeViewModel: RemoteHomeViewModel,
  navController: NavHostController,
  appUpgradeState: State<AppUpgradeUiState>,
  appUpgradeViewModel: AppUpgradeViewModel,
) {
  // The four-segment form keeps computer and project ids; the two-segment endpoint form below
  // stays distinct by segment count.
  composable(route = "$ROUTE_CHAT/{computerId}/{projectId}/{endpointId}/{sessionId}") {
    with(DimRemoteAppSignedInRoute(remoteHomeViewModel, navController)) { invoke(it) }
  }
  composable(route = "$ROUTE_CHAT/{endpointId}/{sessionId}") {
    with(DimRemoteAppEndpointRoute(remoteHomeViewModel, navController)) { invoke(it) }
  }
  // Both chat-settings forms go back through navigateBackOneOrRemote.
  composable(
    route = "$ROUTE_CHAT_SETTINGS/{computerId}/{projectId}/{endpointId}/{sessionId}",
    content = computerChatSettingsContent(remoteHomeViewModel, navController, NavHostController::navigateBackOneOrRemote),
  )
  composable(
    route = "$ROUTE_CHAT_SETTINGS/{endpointId}/{sessionId}",
    content = endpointChatSettingsContent(remoteHomeViewModel, navController, NavHostController::navigateBackOneOrRemote),
  )
  composable(ROUTE_SETTINGS) {
    with(SettingsEntryContent(navController, appUpgradeState, appUpgradeViewModel)) { invoke(it) }
  }
  composable(ROUTE_PROVIDER_SETTINGS) {
    with(RemoteHomeContent(remoteHomeViewModel, navController)) { invoke(it) }
  }
  composable(ROUTE_SETTINGS_ACCOUNT) {
    with(AccountRouteContent(navController)) { invoke(it) }
  }
}
