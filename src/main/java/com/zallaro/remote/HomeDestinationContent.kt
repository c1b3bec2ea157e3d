/*
 * Fills four nav destinations by wiring each screen's callbacks to NavHostController navigation
 * helpers and RemoteHomeViewModel actions. The home route uses inline lambdas for settings and
 * project, and reusable callback objects for the scanner and pair-code claim. The other three
 * routes install a BackHandler that calls navigateBackOneOrRemote, so the system back gesture and
 * each screen's own back button take the same path. ProjectRoute reads its two ids from the back
 * stack entry's arguments before handing them to the screen.
 */
package com.zallaro.remote

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zallaro.remote.remote.RemoteHomeScreen
import com.zallaro.remote.remote.RemoteHomeViewModel
import com.zallaro.remote.remote.RemoteProjectScreen
import com.zallaro.remote.scanner.ScannerScreen
import com.zallaro.remote.settings.AddComputerScreen

// Content of the home destination in the nav graph.
@Composable
internal fun RemoteHomeRoute(
    viewModel: RemoteHomeViewModel,
    navController: NavHostController,
) {
        // Settings and project navigate through inline lambdas; the scanner and claim callbacks
        // are objects holding the controller or view model.
        RemoteHomeScreen(onOpenSettings = { navController.navigateToSettings() }, onOpenProject = { computerId, projectId ->
            navController.navigateToProject(computerId, projectId)
        }, onOpenScanner = ScanPairCodeReference(navController), onClaimPairCode = ClaimPairCodeReference(viewModel), viewModel = viewModel)
}

// A project's sessions and the new-session composer; both ids arrive URI-encoded.
@Composable
internal fun ProjectRoute(
    viewModel: RemoteHomeViewModel,
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // BackHandler intercepts the system back press while this route is composed and routes it to
    // the same helper as the screen's back button.
    BackHandler(onBack = BackOneOrRemoteLambda(navController))
    // requireNotNull throws IllegalArgumentException with this message when arguments are null or
    // lack the key, so the destination must declare both arguments.
    val deviceId = requireNotNull(entry.arguments?.getString("deviceId")) { "deviceId is required" }
    val projectId = requireNotNull(entry.arguments?.getString("projectId")) { "projectId is required" }
    // Uri.decode reverses percent-encoding, e.g. "a%2Fb" becomes "a/b", so the screen receives
    // plain ids.
    RemoteProjectScreen(
        deviceId = Uri.decode(deviceId),
        projectId = Uri.decode(projectId),
        onBack = BackOneOrRemoteLambda(navController),
        onOpenSession = { computerId, sessionProjectId, endpointId, sessionId ->
            navController.navigateToSession(computerId, sessionProjectId, endpointId, sessionId)
        },
        viewModel = viewModel,
    )
}

// Typing a pair code; a claimed code returns to the home through RemoteHomeEvent.PairClaimed.
@Composable
internal fun AddComputerRoute(
    viewModel: RemoteHomeViewModel,
    navController: NavHostController,
) {
    BackHandler(onBack = BackOneOrRemoteLambda(navController))
    // collectAsStateWithLifecycle collects state only while the lifecycle is at least STARTED,
    // recomposing the screen on each new value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    AddComputerScreen(
        state = state,
        onBack = BackOneOrRemoteReference(navController),
        onOpenScanner = ScanPairCodeReference(navController),
        onClaimPairCode = ClaimPairCodeReference(viewModel),
    )
}

// Scanning the QR code shown on the computer; the decoded text goes to claimScannedPairValue.
@Composable
internal fun ScanPairCodeRoute(
    navController: NavHostController,
    viewModel: RemoteHomeViewModel,
) {
    BackHandler(onBack = BackOneOrRemoteLambda(navController))
    ScannerScreen(
        onQrScanned = viewModel::claimScannedPairValue,
        onBack = BackOneOrRemoteReference(navController),
    )
}
