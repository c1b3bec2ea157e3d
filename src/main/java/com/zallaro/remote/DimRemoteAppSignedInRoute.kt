/*
 * Shows the chat screen for a signed-in route that names a computer, a project, an endpoint and a
 * session. It decodes the four route arguments and reads the per-computer connection map and the
 * home state. From these it derives two flags: whether the project is offline, and whether the
 * home state's connecting key matches this session. The session is marked as viewed while
 * composed, and a connection is requested only when the project is not offline and its computer is
 * not connected. When the project is offline, the screen is shown read-only.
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

/**
 * 已登录：按电脑 / 项目 / 入口 / 会话进入聊天页。
 */
internal class DimRemoteAppSignedInRoute(
    private val remoteHomeViewModel: RemoteHomeViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
                        // System back uses the same navigation call as the screen's onBack.
                        BackHandler {
                            navController.navigateBackOneOrRemote()
                        }
                        // Each missing argument makes requireNotNull throw
                        // IllegalArgumentException during composition.
                        val cid = requireNotNull(entry.arguments?.getString("computerId")) { "computerId is required" }
                        val pid = requireNotNull(entry.arguments?.getString("projectId")) { "projectId is required" }
                        val eid = requireNotNull(entry.arguments?.getString("endpointId")) { "endpointId is required" }
                        val sid = requireNotNull(entry.arguments?.getString("sessionId")) { "sessionId is required" }
                        // Percent escapes are decoded, so an argument such as a%2Fb becomes a/b
                        // before it is matched against device and project ids.
                        val computerId = Uri.decode(cid)
                        val projectId = Uri.decode(pid)
                        val endpointId = Uri.decode(eid)
                        val sessionId = Uri.decode(sid)
                        val connectionStates by remoteHomeViewModel.computerConnectionStates
                            .collectAsStateWithLifecycle()
                        val homeState = remoteHomeViewModel.state.collectAsStateWithLifecycle().value
                        val signedInState = homeState as? RemoteHomeState.SignedIn
                        // Only an explicit online == false counts as offline. If the state is not
                        // SignedIn, or the computer or project id is not found, the chain yields
                        // null, and null == false is false, so the project is treated as
                        // reachable.
                        val isOffline =
                            signedInState?.devices?.find { it.id == computerId }
                                ?.projects?.find { it.id == projectId }?.online == false
                        val connectingSessionKey = signedInState?.connectingSessionKey
                        // This is true only when the connecting key equals the cache id built from
                        // all four ids. It is passed to the screen as routeLoading.
                        val canReplyForSession =
                            connectingSessionKey == remoteSessionCacheId(
                                computerId,
                                projectId,
                                endpointId,
                                sessionId
                            )
                        // When any id changes, onDispose ends viewing of the previous four ids
                        // before viewing of the new ones begins.
                        DisposableEffect(computerId, projectId, endpointId, sessionId) {
                            remoteHomeViewModel.beginViewingSession(
                                computerId,
                                projectId,
                                endpointId,
                                sessionId
                            )
                            onDispose {
                                remoteHomeViewModel.endViewingSession(
                                    computerId,
                                    projectId,
                                    endpointId,
                                    sessionId
                                )
                            }
                        }
                        // isOffline is a key, so when the project comes back online the effect
                        // relaunches and can connect. The connection map key likewise restarts the
                        // effect whenever any computer's state changes.
                        LaunchedEffect(
                            computerId,
                            projectId,
                            endpointId,
                            sessionId,
                            connectionStates,
                            isOffline
                        ) {
                            if (isOffline) return@LaunchedEffect // 项目离线时不连接
                            // Connection state is looked up by computerId here, not by endpointId
                            // as in the endpoint-only route.
                            if (connectionStates[computerId] !is ConnectionState.Connected) {
                                remoteHomeViewModel.ensureSessionConnected(
                                    computerId, projectId, endpointId, sessionId
                                )
                            }
                        }
                                            // offlineReadOnly takes the same isOffline flag that
                                            // suppresses connecting above.
                                            ChatScreen(
                        computerId = computerId,
                        projectId = projectId,
                        endpointId = endpointId,
                        sessionId = sessionId,
                        routeLoading = canReplyForSession,
                        offlineReadOnly = isOffline,
                        onBack = {
                            navController.navigateBackOneOrRemote()
                        },
                        onOpenSettings = { navController.navigateToChatSettings(computerId, projectId, endpointId, sessionId) },
                    )
    }
}
