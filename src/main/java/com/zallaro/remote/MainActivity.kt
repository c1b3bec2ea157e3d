/*
 * Hosts the app's single activity and its Compose navigation shell. The activity picks a window
 * theme from the stored startup theme before super.onCreate. It routes each incoming intent either
 * to the OAuth redirect bus or to a pending notification target, then renders DimRemoteApp inside
 * the language and theme providers. DimRemoteApp owns the NavController and shares one
 * RemoteHomeViewModel across its routes; it turns that view model's events into navigation or the
 * sliding auth browser, and drives the upgrade sheet and snackbar from AppUpgradeViewModel. The
 * NavHostController extensions build routes from URI-encoded path segments and pop back to a
 * matching entry before pushing a new one.
 */
package com.zallaro.remote

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zallaro.remote.data.remote.RemoteOAuthRedirectBus
import com.zallaro.remote.data.settings.AppLanguage
import com.zallaro.remote.data.settings.SettingsStore
import com.zallaro.remote.data.settings.ThemeMode
import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.remote.RemoteAuthBrowserScreen
import com.zallaro.remote.remote.RemoteHomeEvent
import com.zallaro.remote.remote.RemoteHomeViewModel
import com.zallaro.remote.service.RemoteConnectionService
import com.zallaro.remote.service.RemoteNotificationTarget
import com.zallaro.remote.service.remoteNotificationTargetFromIntent
import com.zallaro.remote.ui.components.DimSnackbar
import com.zallaro.remote.ui.components.DimToastHost
import com.zallaro.remote.ui.i18n.ProvideAppLanguage
import com.zallaro.remote.ui.theme.DimTheme
import com.zallaro.remote.upgrade.AppUpgradeSheet
import com.zallaro.remote.upgrade.AppUpgradeViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field so the launcher exists before the activity starts, which
     * registerForActivityResult requires; the result callback is empty, so a grant or denial
     * changes nothing here.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}

    /**
     * Holds a notification target until DimRemoteApp has navigated to it; the consumed callback
     * resets it to null, so the same target is not opened again when the effect restarts.
     */
    private val notificationTarget = MutableStateFlow<RemoteNotificationTarget?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        val settingsStore = SettingsStore.get(this)
        // Read synchronously from the store because setTheme must run before super.onCreate
        // creates the window; SYSTEM keeps whatever theme the manifest declares.
        val startupThemeMode = settingsStore.startupThemeMode()
        when (startupThemeMode) {
            ThemeMode.LIGHT -> setTheme(R.style.Theme_DimRemote_Light)
            ThemeMode.DARK -> setTheme(R.style.Theme_DimRemote_Dark)
            ThemeMode.SYSTEM -> Unit
        }
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        AppLogger.install(this)
        AppLogger.info("app", "main activity created")
        // Both handlers also run from onNewIntent, so a cold start and a warm relaunch with the
        // same intent behave alike.
        handleOAuthRedirect(intent)
        handleNotificationTarget(intent)
        // Keep the system from drawing a contrast scrim behind the navigation bar.
        window.isNavigationBarContrastEnforced = false
        requestNotificationPermissionIfNeeded()
        RemoteConnectionService.startIfSignedIn(this)
        setContent {
            // Seeded with the startup mode so the first frame matches the window theme chosen
            // above instead of flashing a default.
            val themeMode by settingsStore.themeMode.collectAsStateWithLifecycle(
                initialValue = startupThemeMode,
            )
            val appLanguage by settingsStore.appLanguage.collectAsStateWithLifecycle(
                initialValue = AppLanguage.SYSTEM,
            )
            val darkTheme = when (themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            // Reapplies the matching window theme whenever the user changes the mode, then stores
            // it as the startup mode so the next cold start picks it before Compose can read the
            // flow.
            LaunchedEffect(themeMode) {
                setTheme(
                    when (themeMode) {
                        ThemeMode.SYSTEM -> R.style.Theme_DimRemote
                        ThemeMode.LIGHT -> R.style.Theme_DimRemote_Light
                        ThemeMode.DARK -> R.style.Theme_DimRemote_Dark
                    },
                )
                settingsStore.syncStartupThemeMode(themeMode)
            }
            ProvideAppLanguage(appLanguage) {
                DimTheme(darkTheme = darkTheme) {
                    DimToastHost {
                        DimRemoteApp(
                            startDestination = "remote",
                            dark = darkTheme,
                            notificationTarget = notificationTarget,
                            onNotificationTargetConsumed = {
                                notificationTarget.value = null
                            },
                        )
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so later reads of intent see this one rather than the
        // launch intent.
        setIntent(intent)
        handleOAuthRedirect(intent)
        handleNotificationTarget(intent)
    }

    private fun handleOAuthRedirect(intent: Intent?) {
        // A missing intent or an intent without data is ignored.
        val data = intent?.data ?: return
        if (data.scheme == "dimremote" && data.host == "oauth" && data.path == "/callback") {
            AppLogger.info("oauth", "received oauth redirect")
            RemoteOAuthRedirectBus.emit(data)
        }
    }

    private fun handleNotificationTarget(intent: Intent) {
        // Intents that do not carry a session target leave the current pending target unchanged.
        val target = remoteNotificationTargetFromIntent(intent) ?: return
        AppLogger.info("notification", "received notification session target")
        notificationTarget.value = target
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request entirely.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private companion object {
        const val SHOW_DESIGN_GALLERY = false
    }
}

/**
 * Routes nest by prefix: settings/add-computer/scan sits under settings/add-computer, which sits
 * under settings.
 */
private const val ROUTE_REMOTE = "remote"
private const val ROUTE_PROJECT = "remote/project"
internal const val ROUTE_CHAT = "chat"
internal const val ROUTE_CHAT_SETTINGS = "chat/settings"
internal const val ROUTE_SETTINGS = "settings"
internal const val ROUTE_PROVIDER_SETTINGS = "settings/providers"
const val ROUTE_SETTINGS_ACCOUNT = "settings/account"
private const val ROUTE_ADD_COMPUTER = "settings/add-computer"
private const val ROUTE_SCAN_PAIR_CODE = "settings/add-computer/scan"

/**
 * Only the pair-code scanner returns true; a null route, before the back stack has an entry, gives
 * false.
 */
fun remoteRouteForcesDarkAppearance(route: String?): Boolean = route == ROUTE_SCAN_PAIR_CODE

/**
 * Shared by the auth browser's slide tween and the delay before its URL is cleared; the two must
 * match or the sheet loses its content mid-slide.
 */
private const val RouteSlideDurationMillis = 240
@Composable
fun DimRemoteApp(
  startDestination: String,
  dark: Boolean,
  notificationTarget: StateFlow<RemoteNotificationTarget?> = MutableStateFlow(null),
  onNotificationTargetConsumed: () -> Unit = {},
) {
  // One RemoteHomeViewModel is scoped here and passed into every route, so home, project,
  // add-computer and scan screens share its state.
  val navController = rememberNavController()
  val remoteHomeViewModel: RemoteHomeViewModel = viewModel()
  val appUpgradeViewModel: AppUpgradeViewModel = viewModel()
  val appUpgradeStateHolder = appUpgradeViewModel.state.collectAsStateWithLifecycle()
  val appUpgradeState by appUpgradeStateHolder
  val lifecycleOwner = LocalLifecycleOwner.current
  // Both auth browser states survive configuration changes; the event collector below writes them,
  // and the browser's callbacks flip the visible flag.
  val authBrowserUrlState = rememberSaveable(init = AuthBrowserUrlStateFactory)
  val authBrowserVisibleState = rememberSaveable(init = AuthBrowserVisibleStateFactory)
  var authBrowserUrl by authBrowserUrlState
  val authBrowserVisible by authBrowserVisibleState
  val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
  val forcesDarkAppearance = remoteRouteForcesDarkAppearance(currentRoute)
  val pendingNotificationTarget by notificationTarget.collectAsStateWithLifecycle()
  // Marks the upgrade view model active between ON_START and ON_STOP; the effect body must end in
  // a dispose result, which RemoteDisposableEffect supplies.
  DisposableEffect(lifecycleOwner, appUpgradeViewModel) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_START -> appUpgradeViewModel.setActive(true)
        Lifecycle.Event.ON_STOP -> appUpgradeViewModel.setActive(false)
        else -> Unit
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    RemoteDisposableEffect(lifecycleOwner, observer, appUpgradeViewModel)
  }
  // Keyed on the notice, so a new notice restarts the 2500 ms timer before it is consumed; a null
  // notice does nothing.
  LaunchedEffect(appUpgradeState.notice) {
    if (appUpgradeState.notice != null) {
      delay(2500)
      appUpgradeViewModel.consumeNotice()
    }
  }
  // RemoteHomeEventCollector covers every RemoteHomeEvent: the auth browser, a claimed pair code
  // and an opened session.
  LaunchedEffect(remoteHomeViewModel) {
    remoteHomeViewModel.events.collect(
      RemoteHomeEventCollector(authBrowserUrlState, authBrowserVisibleState, navController),
    )
  }
  // A null target does nothing; otherwise it navigates and clears the activity's flow, which
  // re-runs this effect with null.
  LaunchedEffect(pendingNotificationTarget) {
    pendingNotificationTarget?.let { target ->
      navController.navigateToSession(target)
      onNotificationTargetConsumed()
    }
  }
  // Hiding happens in two steps: the visible flag turns false first, and the URL is cleared 240 ms
  // later, once the exit slide has finished.
  LaunchedEffect(authBrowserVisible) {
    if (!authBrowserVisible && authBrowserUrl != null) {
      // Keep the browser mounted until its slide-out finishes, then drop the URL.
      delay(RouteSlideDurationMillis.toLong())
      authBrowserUrl = null
    }
  }
  val colors = DimTheme.colors
  // The scanner route forces black bars and dark bar icons whatever the app theme is.
  val systemBarColor = if (forcesDarkAppearance) Color.Black else colors.background
  SyncSystemBars(
    dark = dark || forcesDarkAppearance,
    color = systemBarColor,
  )
  Box(modifier = Modifier.fillMaxSize()) {
    NavHost(
      navController = navController,
      startDestination = startDestination,
      enterTransition = ForwardEnterTransition,
      exitTransition = ForwardExitTransition,
      popEnterTransition = BackEnterTransition,
      popExitTransition = BackExitTransition,
    ) {
      composable(ROUTE_REMOTE) {
        RemoteHomeRoute(viewModel = remoteHomeViewModel, navController = navController)
      }
      composable(route = "$ROUTE_PROJECT/{deviceId}/{projectId}") {
        ProjectRoute(viewModel = remoteHomeViewModel, navController = navController, entry = it)
      }
      composable(ROUTE_ADD_COMPUTER) {
        AddComputerRoute(viewModel = remoteHomeViewModel, navController = navController)
      }
      composable(ROUTE_SCAN_PAIR_CODE) {
        ScanPairCodeRoute(navController = navController, viewModel = remoteHomeViewModel)
      }
      dimRemoteAppScreenRoutes(remoteHomeViewModel, navController, appUpgradeStateHolder, appUpgradeViewModel)
    }
    // Needs both a visible flag and a URL; after the URL is dropped the content is skipped, which
    // is why url is rechecked inside.
    AnimatedVisibility(
      visible = authBrowserVisible && authBrowserUrl != null,
      modifier = Modifier.align(Alignment.BottomCenter),
      enter = slideInVertically(animationSpec = tween(RouteSlideDurationMillis), initialOffsetY = SlideInFromFullHeight),
      exit = slideOutVertically(animationSpec = tween(RouteSlideDurationMillis), targetOffsetY = SlideOutToFullHeight),
    ) {
      val url = authBrowserUrl
      if (url != null) {
        RemoteAuthBrowserScreen(
          url = url,
          onClose = CancelSignInAction(remoteHomeViewModel, authBrowserVisibleState),
          onOAuthCallback = AuthRedirectAction(authBrowserVisibleState),
          modifier = Modifier.fillMaxSize(),
        )
      }
    }
    // The snackbar is drawn above the NavHost and the browser, inset by the navigation bar and
    // theme spacing.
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
  // The sheet is composed outside the Box, only while the state asks for it; its three actions go
  // straight to the view model.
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
  // Runs after every successful composition, so bar colors follow theme and route changes; if the
  // view's context is not an Activity, nothing is changed.
  SideEffect {
    val window = (view.context as? Activity)?.window ?: return@SideEffect
    window.statusBarColor = systemBarColor
    window.navigationBarColor = systemBarColor
    window.isNavigationBarContrastEnforced = false
    window.navigationBarDividerColor = systemBarColor
    val lightBars =
      WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
    // lightBars is also the mask, so dark clears both light-icon flags and light sets both,
    // leaving other appearance bits untouched.
    val appearance = if (dark) 0 else lightBars
    window.insetsController?.setSystemBarsAppearance(appearance, lightBars)
  }
}

private const val LightSystemBarFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

/**
 * Each id is URI-encoded into its own segment, so an id containing a slash cannot split the route;
 * computer "pc 1" becomes chat/pc%201/… .
 */
fun NavHostController.navigateToSession(
  computerId: String?,
  projectId: String?,
  endpointId: String?,
  sessionId: String?,
) {
  navigateOrPopToSession(
    route =
      "$ROUTE_CHAT/${Uri.encode(computerId)}/${Uri.encode(projectId)}/${Uri.encode(endpointId)}/${Uri.encode(sessionId)}",
  )
}

internal fun NavHostController.navigateToChatSettings(endpointId: String?, sessionId: String?) {
  // Passing null for computer and project always selects the two-segment settings route.
  navigateToChatSettings(null, null, endpointId, sessionId)
}

internal fun NavHostController.navigateToChatSettings(
  computerId: String?,
  projectId: String?,
  endpointId: String?,
  sessionId: String?,
) {
  // The four-segment form is used only when both computerId and projectId are non-blank; computer
  // "c1" with project "" gives chat/settings/e/s.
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
  // launchSingleTop avoids stacking a second copy when the same settings route is already on top.
  navigate(route) { launchSingleTop = true }
}

fun NavHostController.navigateToProject(deviceId: String?, projectId: String?) {
  navigate("$ROUTE_PROJECT/${Uri.encode(deviceId)}/${Uri.encode(projectId)}") { launchSingleTop = true }
}

fun NavHostController.navigateToSettings() {
  navigate(ROUTE_SETTINGS) { launchSingleTop = true }
}

fun NavHostController.navigateToProviderSettings() {
  navigate(ROUTE_PROVIDER_SETTINGS) { launchSingleTop = true }
}

fun NavHostController.navigateToAddComputer() {
  navigate(ROUTE_ADD_COMPUTER) { launchSingleTop = true }
}

fun NavHostController.navigateToAccount() {
  navigate(ROUTE_SETTINGS_ACCOUNT, NavigateToAccountOptions)
}

fun NavHostController.navigateToScanPairCode() {
  navigate(ROUTE_SCAN_PAIR_CODE) { launchSingleTop = true }
}

fun NavHostController.navigateBackToRemote() {
  // Pops down to the existing remote entry, keeping it; only when remote is neither on the back
  // stack nor current does it push a fresh one with NavigateBackToRemoteOptions.
  if (!popBackStack(ROUTE_REMOTE, inclusive = false) && currentDestination?.route != ROUTE_REMOTE) {
    navigate(ROUTE_REMOTE, NavigateBackToRemoteOptions)
  }
}

fun NavHostController.navigateBackOneOrRemote() {
  // popBackStack returns false when nothing can be popped, for example on the last entry, and then
  // the remote home is restored instead of leaving an empty host.
  if (!popBackStack()) {
    navigateBackToRemote()
  }
}

/**
 * Returning to a session already on the back stack pops to that entry instead of pushing a
 * duplicate; a new session is pushed with NavigateOrPopToSessionOptions.
 */
private fun NavHostController.navigateOrPopToSession(route: String) {
  if (!popBackStack(route, inclusive = false)) {
    navigate(route, NavigateOrPopToSessionOptions)
  }
}

private fun NavHostController.navigateToSession(target: RemoteNotificationTarget) {
  // A target with a blank computer or project id falls back to the two-segment chat route built
  // from the endpoint and session ids alone.
  if (!target.computerId.isNullOrBlank() && !target.projectId.isNullOrBlank()) {
    navigateToSession(target.computerId, target.projectId, target.endpointId, target.sessionId)
  } else {
    navigateOrPopToSession(
      route = "$ROUTE_CHAT/${Uri.encode(target.endpointId)}/${Uri.encode(target.sessionId)}",
    )
  }
}
