/*
 * Builds the chat settings destination for a session reached through an endpoint alone, with no
 * computer or project. It decodes the endpoint and session route arguments and watches
 * per-endpoint connection states. When needed it requests a connection, then shows
 * ChatSettingsScreen.
 */
package com.zallaro.remote

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zallaro.remote.chat.ChatSettingsScreen
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.remote.RemoteHomeViewModel

/**
 * endpointId and sessionId are both required, and a missing one throws IllegalArgumentException.
 * BackHandler calls navigateBackOneOrRemote directly, which is what navigateBackAction would also
 * do.
 */
internal fun endpointChatSettingsContent(
    remoteHomeViewModel: RemoteHomeViewModel,
    navController: NavHostController,
    navigateBackOneOrRemote: (NavHostController) -> Unit,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    BackHandler(
        onBack = {
            navigateBackOneOrRemote(navController)
        },
    )
    val endpointId = requireNotNull(entry.arguments?.getString("endpointId")) { "endpointId is required" }
    val sessionId = requireNotNull(entry.arguments?.getString("sessionId")) { "sessionId is required" }
    val decodedEndpointId = Uri.decode(endpointId)
    val decodedSessionId = Uri.decode(sessionId)
    val endpointConnectionStates by remoteHomeViewModel.endpointConnectionStates.collectAsStateWithLifecycle()
    LaunchedEffect(decodedEndpointId, decodedSessionId, endpointConnectionStates) {
        // Keyed on the state map as well, so every change that leaves this endpoint missing or not
        // Connected requests the connection again. computerId and projectId are passed as null on
        // this endpoint-only path.
        if (endpointConnectionStates[decodedEndpointId] !is ConnectionState.Connected) {
            remoteHomeViewModel.ensureSessionConnected(
                computerId = null,
                projectId = null,
                endpointId = decodedEndpointId,
                sessionId = decodedSessionId,
            )
        }
    }
    ChatSettingsScreen(
        endpointId = decodedEndpointId,
        sessionId = decodedSessionId,
        onBack = { navigateBackOneOrRemote(navController) },
    )
}
