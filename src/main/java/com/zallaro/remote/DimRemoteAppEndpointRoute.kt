/*
 * Shows the chat screen for a route that names only an endpoint and a session. It reads and
 * decodes both route arguments and watches two view model flows: the per-endpoint connection map
 * and the home state. The session is marked as being viewed while the route is composed, and a
 * connection is requested whenever the endpoint is not connected. Computer and project are always
 * null here.
 */
package com.zallaro.remote

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zallaro.remote.chat.ChatScreen
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.remoteSessionCacheId
import com.zallaro.remote.remote.RemoteHomeState
import com.zallaro.remote.remote.RemoteHomeViewModel

/** 按 endpointId / sessionId 进入聊天页，复用 [ChatScreen]。 */
internal class DimRemoteAppEndpointRoute(
    private val remoteHomeViewModel: RemoteHomeViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
                        // System back uses the same navigation call as the screen's own back
                        // action.
                        BackHandler {
                            navController.navigateBackOneOrRemote()
                        }
                        // A missing argument makes requireNotNull throw IllegalArgumentException
                        // during composition.
                        val eid =
                            requireNotNull(entry.arguments?.getString("endpointId")) { "endpointId is required" }
                        val sid =
                            requireNotNull(entry.arguments?.getString("sessionId")) { "sessionId is required" }
                        // Uri.decode turns percent escapes back into characters, for example a%2Fb
                        // becomes a/b, before the ids are used as keys.
                        val endpointId = Uri.decode(eid)
                        val sessionId = Uri.decode(sid)
                        val connectionStates by remoteHomeViewModel.endpointConnectionStates
                            .collectAsStateWithLifecycle()
                        val homeEp = remoteHomeViewModel.state.collectAsStateWithLifecycle().value
                        val connectingKeyEp =
                            (homeEp as? RemoteHomeState.SignedIn)?.connectingSessionKey
                        // This is true only while the home state is SignedIn and its
                        // connectingSessionKey equals this endpoint and session's cache id. The
                        // screen receives it as routeLoading.
                        val canReplyEp =
                            connectingKeyEp == remoteSessionCacheId(endpointId, sessionId)
                        // The effect is keyed on both ids, so changing either one runs onDispose
                        // for the old pair before viewing of the new pair begins.
                        DisposableEffect(endpointId, sessionId) {
                            remoteHomeViewModel.beginViewingSession(null, null, endpointId, sessionId)
                            onDispose {
                                remoteHomeViewModel.endViewingSession(null, null, endpointId, sessionId)
                            }
                        }
                        // Because the connection map is a key, any change to it restarts the
                        // effect, so a dropped connection triggers another connect request.
                        LaunchedEffect(endpointId, sessionId, connectionStates) {
                            if (connectionStates[endpointId] !is ConnectionState.Connected) {
                                // 进入聊天页时若尚未连接则建立连接
                                remoteHomeViewModel.ensureSessionConnected(
                                    null, null, endpointId, sessionId
                                )
                            }
                        }
                                            ChatScreen(
                        computerId = null,
                        projectId = null,
                        endpointId = endpointId,
                        sessionId = sessionId,
                        routeLoading = canReplyEp,
                        onBack = {
                            navController.navigateBackOneOrRemote()
                        },
                        onOpenSettings = { navController.navigateToChatSettings(endpointId, sessionId) },
                    )
    }
}
