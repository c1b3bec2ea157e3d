package com.zallaro.remote

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zallaro.remote.remote.RemoteHomeScreen
import com.zallaro.remote.remote.RemoteHomeViewModel

// Content of the home destination in the nav graph.
internal fun HomeDestinationContent(
    remoteHomeViewModel: RemoteHomeViewModel,
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        RemoteHomeScreen(onOpenSettings = { navController.navigateToSettings() }, onOpenProject = { computerId, projectId ->
            navController.navigateToProject(computerId, projectId)
        }, onScanPairCode = { navController.navigateToScanPairCode() }, onClaimPairCode = remoteHomeViewModel::claimPairCode, viewModel = remoteHomeViewModel)
}
