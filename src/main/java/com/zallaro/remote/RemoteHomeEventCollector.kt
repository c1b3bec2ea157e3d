/*
 * Turns each RemoteHomeEvent collected from a flow into a UI change: it writes two Compose states
 * to show an auth browser at a URL, or navigates the held controller back to the remote home or
 * forward to a session.
 */
package com.zallaro.remote

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.zallaro.remote.remote.RemoteHomeEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RemoteHomeEventCollector(
    private val authBrowserUrl: MutableState<String?>,
    private val authBrowserVisible: MutableState<Boolean>,
    private val navController: NavHostController,
) : FlowCollector<RemoteHomeEvent> {
    override suspend fun emit(event: RemoteHomeEvent) {
        when (event) {
            is RemoteHomeEvent.OpenAuthBrowser -> {
                // The URL and the visible flag are separate states, so both must be written to
                // show the browser at the new address.
                authBrowserUrl.value = event.url
                authBrowserVisible.value = true
            }
            // PairClaimed carries no data and navigates unconditionally, whichever pairing screen
            // is on top.
            RemoteHomeEvent.PairClaimed -> navController.navigateBackToRemote()
            is RemoteHomeEvent.OpenSession -> {
                navController.navigateToSession(
                    event.computerId,
                    event.projectId,
                    event.endpointId,
                    event.sessionId,
                )
            }
        }
    }
}
