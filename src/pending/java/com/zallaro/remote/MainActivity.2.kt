package com.zallaro.remote

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.WindowInsetsController
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zallaro.remote.remote.RemoteAuthBrowserScreen
import com.zallaro.remote.remote.RemoteHomeEvent
import com.zallaro.remote.remote.RemoteHomeViewModel
import com.zallaro.remote.service.RemoteNotificationTarget
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.theme.DimTheme
import com.zallaro.remote.upgrade.AppUpgradeSheet
import com.zallaro.remote.upgrade.AppUpgradeViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val ROUTE_REMOTE = "remote"
private const val ROUTE_PROJECT = "remote/project"
private const val ROUTE_CHAT = "chat"
private const val ROUTE_CHAT_SETTINGS = "chat/settings"
private const val ROUTE_SETTINGS = "settings"
private const val ROUTE_PROVIDER_SETTINGS = "settings/providers"
const val ROUTE_SETTINGS_ACCOUNT = "settings/account"
private const val ROUTE_ADD_COMPUTER = "settings/add-computer"
private const val ROUTE_SCAN_PAIR_CODE = "settings/add-computer/scan"

fun remoteRouteForcesDarkAppearance(route: String?): Boolean = route == ROUTE_SCAN_PAIR_CODE

/**
 * One duration shared by route slides, the auth browser slide and the delay that clears its URL;
 * keep them equal or the browser content vanishes mid-slide.
 */
private const val RouteSlideDurationMillis = 240
@Composable
fun DimRemoteApp(
  startDestination: String,
  dark: Boolean,
  notificationTarget: StateFlow<RemoteNotificationTarget?> = MutableStateFlow(null),
  onNotificationTargetConsumed: () -> Unit = {},
) {
  // One RemoteHomeViewModel scoped to this composable is passed to every route, so all screens
  // share its state.
  val navController = rememberNavController()
  val remoteHomeViewModel: RemoteHomeViewModel = viewModel()
  val appUpgradeViewModel: AppUpgradeViewModel = viewModel()
  val appUpgradeState by appUpgradeViewModel.state.collectAsStateWithLifecycle()
  val lifecycleOwner = LocalLifecycleOwner.current
  // Saveable, so an open auth browser and its URL survive configuration changes.
  var authBrowserUrl by rememberSaveable { mutableStateOf<String?>(null) }
  var authBrowserVisible by rememberSaveable { mutableStateOf(false) }
  val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
  val forcesDarkAppearance = remoteRouteForcesDarkAppearance(currentRoute)
  val pendingNotificationTarget by notificationTarget.collectAsStateWithLifecycle()
  // Keeps the upgrade model active only between ON_START and ON_STOP. Adding the observer replays
  // events up to the current state, so an already started owner activates at once.
  DisposableEffect(lifecycleOwner, appUpgradeViewModel) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_START -> appUpgradeViewModel.setActive(true)
        Lifecycle.Event.ON_STOP -> appUpgradeViewModel.setActive(false)
        else -> Unit
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
      lifecycleOwner.lifecycle.removeObserver(observer)
      // Leaving composition without ON_STOP must still deactivate, or the model would stay active.
      appUpgradeViewModel.setActive(false)
    }
  }
  // Keyed on the notice, so a different notice restarts the 2500 ms timer; clearing it ends the
  // effect early.
  LaunchedEffect(appUpgradeState.notice) {
    if (appUpgradeState.notice != null) {
      delay(2500)
      appUpgradeViewModel.consumeNotice()
    }
  }
  LaunchedEffect(remoteHomeViewModel) {
    remoteHomeViewModel.events.collect { event ->
      when (event) {
        is RemoteHomeEvent.OpenAuthBrowser -> {
          authBrowserUrl = event.url
          authBrowserVisible = true
        }
        RemoteHomeEvent.NavigateToSettings -> {
          // Reuses a settings entry already on the back stack; only pushes a new one when none
          // exists.
          if (!navController.popBackStack(ROUTE_SETTINGS, false)) {
            navController.navigate(ROUTE_SETTINGS)
          }
        }
      }
    }
  }
  // Consumed only after navigating; the effect is keyed on the target, so a new target relaunches
  // it.
  LaunchedEffect(pendingNotificationTarget) {
    pendingNotificationTarget?.let { target ->
      navigateToSession(navController, target)
      onNotificationTargetConsumed()
    }
  }
  // Runs whenever the flag flips; on open it does nothing, so a URL set with the flag stays put.
  LaunchedEffect(authBrowserVisible) {
    if (!authBrowserVisible && authBrowserUrl != null) {
      // Keep the browser mounted until its slide-out finishes, then drop the URL.
      delay(RouteSlideDurationMillis.toLong())
      authBrowserUrl = null
    }
  }
  val colors = DimTheme.colors
  // The scan screen always gets black bars with light icons, whatever the theme.
  val systemBarColor = if (forcesDarkAppearance) Color.Black else colors.background
  SyncSystemBars(
    dark = dark || forcesDarkAppearance,
    color = systemBarColor,
  )
  Box(modifier = Modifier.fillMaxSize()) {
    NavHost(
      navController = navController,
      startDestination = startDestination,
      enterTransition = {
        slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(RouteSlideDurationMillis))
      },
      exitTransition = {
        slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(RouteSlideDurationMillis))
      },
      popEnterTransition = {
        slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(RouteSlideDurationMillis))
      },
      popExitTransition = {
        slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(RouteSlideDurationMillis))
      },
    ) {
      composable(ROUTE_REMOTE) {
        RemoteHomeRoute(viewModel = remoteHomeViewModel, navController = navController)
      }
      composable(route = "$ROUTE_PROJECT/{deviceId}/{projectId}") {
        ProjectRoute(viewModel = remoteHomeViewModel, navController = navController)
      }
      // Two chat route shapes lead to the same screen: with computer and project ids, or with
      // endpoint and session only.
      composable(route = "$ROUTE_CHAT/{computerId}/{projectId}/{endpointId}/{sessionId}") {
        ChatRoute(viewModel = remoteHomeViewModel, navController = navController)
      }
      composable(route = "$ROUTE_CHAT/{endpointId}/{sessionId}") {
        ChatRoute(viewModel = remoteHomeViewModel, navController = navController)
      }
      composable(route = "$ROUTE_CHAT_SETTINGS/{computerId}/{projectId}/{endpointId}/{sessionId}") {
        ChatSettingsRoute(viewModel = remoteHomeViewModel, navController = navController)
      }
      composable(route = "$ROUTE_CHAT_SETTINGS/{endpointId}/{sessionId}") {
        ChatSettingsRoute(viewModel = remoteHomeViewModel, navController = navController)
      }
      composable(ROUTE_SETTINGS) {
        SettingsRoute(
          navController = navController,
          state = appUpgradeState,
          appUpgradeViewModel = appUpgradeViewModel,
        )
      }
      composable(ROUTE_PROVIDER_SETTINGS) {
        ProviderSettingsRoute(viewModel = remoteHomeViewModel, navController = navController)
      }
      composable(ROUTE_SETTINGS_ACCOUNT) {
        AccountRoute(navController = navController)
      }
      composable(ROUTE_ADD_COMPUTER) {
        AddComputerRoute(viewModel = remoteHomeViewModel, navController = navController)
      }
      composable(ROUTE_SCAN_PAIR_CODE) {
        ScanPairCodeRoute(navController = navController, viewModel = remoteHomeViewModel)
      }
    }
    // Needs both the flag and a URL; after hiding, the URL outlives the flag only for the
    // slide-out.
    AnimatedVisibility(
      visible = authBrowserVisible && authBrowserUrl != null,
      modifier = Modifier.align(Alignment.BottomCenter),
      enter = slideInVertically(animationSpec = tween(RouteSlideDurationMillis)) { it },
      exit = slideOutVertically(animationSpec = tween(RouteSlideDurationMillis)) { it },
    ) {
      // The URL is read again here because it can be cleared while the exit animation is still
      // drawing.
      val url = authBrowserUrl
      if (url != null) {
        RemoteAuthBrowserScreen(
          url = url,
          onClose = {
            remoteHomeViewModel.closeAuthBrowser()
            authBrowserVisible = false
          },
          onVisibleChange = { authBrowserVisible = it },
          modifier = Modifier.fillMaxSize(),
        )
      }
    }
    // Drawn after the NavHost and auth browser, so the notice sits above both.
    appUpgradeState.notice?.let { notice ->
      Box(
        modifier = Modifier
          .align(Alignment.BottomCenter)
          .fillMaxWidth()
          .navigationBarsPadding()
          .padding(DimTheme.spacing.md),
      ) {
        DimSnackbar(message = notice)
      }
    }
  }
  if (appUpgradeState.sheetVisible) {
    AppUpgradeSheet(
      state = appUpgradeState,
      onDownload = appUpgradeViewModel::download,
      onDismiss = appUpgradeViewModel::dismiss,
      onSkip = appUpgradeViewModel::skip,
    )
  }
}

@Composable
private fun SyncSystemBars(dark: Boolean, color: Color) {
  val view = LocalView.current
  val systemBarColor = color.toArgb()
  SideEffect {
    // Does nothing when the view's context is not an Activity.
    val window = (view.context as? Activity)?.window ?: return@SideEffect
    window.statusBarColor = systemBarColor
    window.navigationBarColor = systemBarColor
    // Turns off the system scrim so the navigation bar shows exactly the given color.
    window.isNavigationBarContrastEnforced = false
    window.navigationBarDividerColor = systemBarColor
    val lightBars =
      WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
    // The mask limits the change to the two light-bar bits; 0 clears them for light icons on dark
    // bars.
    val appearance = if (dark) 0 else lightBars
    window.insetsController?.setSystemBarsAppearance(appearance, lightBars)
  }
}

private const val LightSystemBarFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

fun navigateToSession(
  controller: NavHostController,
  computerId: String?,
  projectId: String?,
  endpointId: String?,
  sessionId: String?,
) {
  // Each id is percent-encoded so a '/' inside an id cannot add path segments and break the route
  // match.
  navigateOrPopToSession(
    controller = controller,
    route =
      "$ROUTE_CHAT/${Uri.encode(computerId)}/${Uri.encode(projectId)}/${Uri.encode(endpointId)}/${Uri.encode(sessionId)}",
  )
}

private fun navigateToChatSettings(controller: NavHostController, endpointId: String?, sessionId: String?) {
  navigateToChatSettings(controller, null, null, endpointId, sessionId)
}

private fun navigateToChatSettings(
  controller: NavHostController,
  computerId: String?,
  projectId: String?,
  endpointId: String?,
  sessionId: String?,
) {
  // Same rule as sessions: four-segment form only when both computer and project are non-blank.
  val route =
    if (!computerId.isNullOrBlank() && !projectId.isNullOrBlank()) {
      "$ROUTE_CHAT_SETTINGS/${Uri.encode(computerId)}/${Uri.encode(projectId)}/${Uri.encode(
        endpointId,
      )}/${Uri.encode(
        sessionId,
      )}"
    } else {
      "$ROUTE_CHAT_SETTINGS/${Uri.encode(endpointId)}/${Uri.encode(sessionId)}"
    }
  // launchSingleTop avoids a duplicate entry when this route is already on top.
  controller.navigate(route) { launchSingleTop = true }
}

fun navigateToProject(controller: NavHostController, deviceId: String?, projectId: String?) {
  controller.navigate("$ROUTE_PROJECT/${Uri.encode(deviceId)}/${Uri.encode(projectId)}") { launchSingleTop = true }
}

fun navigateToSettings(controller: NavHostController) {
  controller.navigate(ROUTE_SETTINGS) { launchSingleTop = true }
}

fun navigateToProviderSettings(controller: NavHostController) {
  controller.navigate(ROUTE_PROVIDER_SETTINGS) { launchSingleTop = true }
}

fun navigateToAddComputer(controller: NavHostController) {
  controller.navigate(ROUTE_ADD_COMPUTER) { launchSingleTop = true }
}

fun navigateToAccount(controller: NavHostController) {
  controller.navigate(ROUTE_SETTINGS_ACCOUNT) { launchSingleTop = true }
}

fun navigateToScanPairCode(controller: NavHostController) {
  controller.navigate(ROUTE_SCAN_PAIR_CODE) { launchSingleTop = true }
}

fun navigateBackToRemote(controller: NavHostController) {
  // When remote is already current, the pop removes nothing and returns false; the route check
  // stops that case from navigating again.
  if (!controller.popBackStack(ROUTE_REMOTE, inclusive = false) && controller.currentDestination?.route != ROUTE_REMOTE) {
    controller.navigate(ROUTE_REMOTE) { launchSingleTop = true }
  }
}

fun navigateBackOneOrRemote(controller: NavHostController) {
  // A failed pop (nothing left to pop) falls back to the remote screen rather than leaving the
  // user stuck.
  if (!controller.popBackStack()) {
    navigateBackToRemote(controller)
  }
}

private fun navigateOrPopToSession(controller: NavHostController, route: String) {
  // Returns to an entry already on the back stack for this route instead of stacking a second
  // copy; pushes only when none is found.
  if (!controller.popBackStack(route, inclusive = false)) {
    controller.navigate(route) { launchSingleTop = true }
  }
}

private fun navigateToSession(controller: NavHostController, target: RemoteNotificationTarget) {
  // A blank id counts as missing; without both computer and project the shorter two-segment chat
  // route is used.
  if (!target.computerId.isNullOrBlank() && !target.projectId.isNullOrBlank()) {
    navigateToSession(controller, target.computerId, target.projectId, target.endpointId, target.sessionId)
  } else {
    navigateOrPopToSession(
      controller = controller,
      route = "$ROUTE_CHAT/${Uri.encode(target.endpointId)}/${Uri.encode(target.sessionId)}",
    )
  }
}
