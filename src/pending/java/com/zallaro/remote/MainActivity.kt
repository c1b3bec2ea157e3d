package com.zallaro.remote

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zallaro.remote.data.remote.RemoteOAuthRedirectBus
import com.zallaro.remote.data.settings.AppLanguage
import com.zallaro.remote.data.settings.SettingsStore
import com.zallaro.remote.data.settings.ThemeMode
import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.service.RemoteConnectionService
import com.zallaro.remote.service.RemoteNotificationTarget
import com.zallaro.remote.service.remoteNotificationTargetFromIntent
import com.zallaro.remote.ui.components.DimToastHost
import com.zallaro.remote.ui.i18n.ProvideAppLanguage
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {

    /**
     * The result is ignored; the app carries on whether or not notifications are granted.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {}

    private val notificationTarget = MutableStateFlow<RemoteNotificationTarget?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        val settingsStore = SettingsStore.get(this)
        val startupThemeMode = settingsStore.startupThemeMode()
        // The window theme has to be chosen before super.onCreate, or the first frame is drawn
        // with the wrong theme. SYSTEM keeps the theme declared for the activity.
        when (startupThemeMode) {
            ThemeMode.LIGHT -> setTheme(R.style.Theme_DimRemote_Light)
            ThemeMode.DARK -> setTheme(R.style.Theme_DimRemote_Dark)
            ThemeMode.SYSTEM -> Unit
        }
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        AppLogger.install(this)
        AppLogger.info("app", "main activity created")
        handleOAuthRedirect(intent)
        handleNotificationTarget(intent)
        // Keep the system from drawing a contrast scrim behind the navigation bar.
        window.isNavigationBarContrastEnforced = false
        requestNotificationPermissionIfNeeded()
        RemoteConnectionService.startIfSignedIn(this)
        setContent {
            // Seeded with the startup mode so the first composition agrees with the window theme
            // picked above.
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
            LaunchedEffect(themeMode) {
                setTheme(
                    when (themeMode) {
                        ThemeMode.SYSTEM -> R.style.Theme_DimRemote
                        ThemeMode.LIGHT -> R.style.Theme_DimRemote_Light
                        ThemeMode.DARK -> R.style.Theme_DimRemote_Dark
                    },
                )
                // Stores the mode so the next cold start can pick the same window theme before any
                // content loads.
                settingsStore.syncStartupThemeMode(themeMode)
            }
            ProvideAppLanguage(appLanguage) {
                DimTheme(darkTheme = darkTheme) {
                    DimToastHost {
                        DimRemoteApp(
                            startDestination = "remote",
                            darkTheme = darkTheme,
                            notificationTarget = notificationTarget,
                            onNotificationTargetHandled = {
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
        // Replaces the stored intent so later reads of `intent` see this one, not the launch
        // intent.
        setIntent(intent)
        handleOAuthRedirect(intent)
        handleNotificationTarget(intent)
    }

    private fun handleOAuthRedirect(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "dimremote" && data.host == "oauth" && data.path == "/callback") {
            AppLogger.info("oauth", "received oauth redirect")
            RemoteOAuthRedirectBus.emit(data)
        }
    }

    private fun handleNotificationTarget(intent: Intent) {
        val target = remoteNotificationTargetFromIntent(intent) ?: return
        AppLogger.info("notification", "received notification session target")
        // Holds the target until DimRemoteApp reports it handled and clears it to null, so it is
        // not acted on twice.
        notificationTarget.value = target
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions grant it
        // at install.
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
