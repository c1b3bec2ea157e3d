/*
 * Builds the navigation destination for a chat's settings reached through a computer. It reads
 * four route arguments and percent-decodes them, then watches the per-computer connection states
 * from RemoteHomeViewModel. Whenever that computer is not Connected, it asks the view model to
 * connect the session, then shows ChatSettingsScreen. Both the system back press and the screen's
 * own back action go through navigateBackOneOrRemote.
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
 * Returns the composable lambda that a navigation graph registers for this route. computerId,
 * projectId, endpointId and sessionId must all be present in the entry's arguments; a missing one
 * makes requireNotNull throw IllegalArgumentException with the message shown.
 */
internal fun computerChatSettingsContent(
    remoteHomeViewModel: RemoteHomeViewModel,
    navController: NavHostController,
    navigateBackOneOrRemote: (NavHostController) -> Unit,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    BackHandler(onBack = navigateBackAction(navController, navigateBackOneOrRemote))
    val computerId = requireNotNull(entry.arguments?.getString("computerId")) { "computerId is required" }
    val projectId = requireNotNull(entry.arguments?.getString("projectId")) { "projectId is required" }
    val endpointId = requireNotNull(entry.arguments?.getString("endpointId")) { "endpointId is required" }
    val sessionId = requireNotNull(entry.arguments?.getString("sessionId")) { "sessionId is required" }
    val decodedComputerId = Uri.decode(computerId)
    val decodedProjectId = Uri.decode(projectId)
    val decodedEndpointId = Uri.decode(endpointId)
    val decodedSessionId = Uri.decode(sessionId)
    val computerConnectionStates by remoteHomeViewModel.computerConnectionStates.collectAsStateWithLifecycle()
    LaunchedEffect(
        decodedComputerId,
        decodedProjectId,
        decodedEndpointId,
        decodedSessionId,
        computerConnectionStates,
    ) {
        // The effect restarts when any decoded ID or the whole state map changes. So if this
        // computer drops out of Connected, or is absent from the map (a null lookup),
        // ensureSessionConnected is called again.
        if (computerConnectionStates[decodedComputerId] !is ConnectionState.Connected) {
            remoteHomeViewModel.ensureSessionConnected(
                computerId = decodedComputerId,
                projectId = decodedProjectId,
                endpointId = decodedEndpointId,
                sessionId = decodedSessionId,
            )
        }
    }
    ChatSettingsScreen(
        computerId = decodedComputerId,
        projectId = decodedProjectId,
        endpointId = decodedEndpointId,
        sessionId = decodedSessionId,
        onBack = {
            navigateBackOneOrRemote(navController)
        },
    )
}
