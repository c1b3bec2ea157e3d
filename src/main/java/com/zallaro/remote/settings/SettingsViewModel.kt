/*
 * Backs the settings screen by exposing account, theme, language, connection and keep-alive
 * diagnostics as StateFlows, and by running user actions such as sign-out, cache and log
 * maintenance and opening system settings pages. Store flows are turned into state with stateIn on
 * viewModelScope and seeded with a value read synchronously, so the screen has something to show
 * before the first emission. Blocking work runs on Dispatchers.IO, and results return through
 * callbacks or Result values. Keep-alive diagnostics are a copy that changes only when
 * refreshKeepAliveDiagnostics runs. At creation, an older session without a uid is refreshed if
 * expired and then enriched with user info.
 */
package com.zallaro.remote.settings

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.ImageTransferCoordinator
import com.zallaro.remote.data.SessionRepository
import com.zallaro.remote.data.db.AppDatabase
import com.zallaro.remote.data.remote.RemoteAuthLifecycleCoordinator
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.data.remote.RemoteOAuthClient
import com.zallaro.remote.data.remote.subjectDisplayLabel
import com.zallaro.remote.data.settings.AppLanguage
import com.zallaro.remote.data.settings.SettingsStore
import com.zallaro.remote.data.settings.ThemeMode
import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.service.RemoteConnectionService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings destination ViewModel：承载设置页所需的依赖与展示状态。
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val settingsStore = SettingsStore.get(application)
    private val repository = SessionRepository.get(AppDatabase.get(application))
    private val connection = ConnectionManager.get(application)
    private val imageTransfers = ImageTransferCoordinator.get(application)
    private val authStore = RemoteAuthStore.get(application)
    private val authLifecycle = RemoteAuthLifecycleCoordinator.get(application)
    /**
     * A fresh OAuth client built from the oauth part of RemoteConfig; it serves refresh, user info
     * enrichment and revoke.
     */
    private val oauthClient = RemoteOAuthClient(RemoteConfig.oauth)

    /** manager host 展示值；未配置（空白）时为 null。 */
    val remoteManagerDisplay: StateFlow<String?> = MutableStateFlow(
        RemoteConfig.manager.baseUrl.takeIf { it.isNotBlank() },
    )
    val connectionState: StateFlow<ConnectionState> = connection.connectionState
    /**
     * Mirrors the service's own flag live, unlike keepAliveDiagnostics, which copies it only on
     * refresh.
     */
    val remoteServiceRunning: StateFlow<Boolean> =
        RemoteConnectionService.isRunning
    val lastReconnectReason = connection.lastReconnectReason
    /**
     * Read once at construction; refreshKeepAliveDiagnostics has to run to pick up changes such as
     * a newly granted permission.
     */
    private val _keepAliveDiagnostics = MutableStateFlow(readKeepAliveDiagnostics())
    val keepAliveDiagnostics: StateFlow<KeepAliveDiagnostics> = _keepAliveDiagnostics
    /**
     * Seeded from authStore.load(), so a signed-in user appears on the first frame; upstream
     * collection stops 5 seconds after the last subscriber leaves.
     */
    val accountDisplay: StateFlow<SettingsAccountDisplay?> = authStore.session
        .map { it?.toSettingsAccountDisplay() }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            authStore.load()?.toSettingsAccountDisplay(),
        )
    /** 以启动时主题为初始值，流化展示当前值 + 变更推送。 */
    val themeMode = settingsStore.themeMode.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        settingsStore.startupThemeMode(),
    )
    /**
     * Shows SYSTEM until the store's first emission arrives.
     */
    val appLanguage = settingsStore.appLanguage.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        AppLanguage.SYSTEM,
    )
    /**
     * Read once at construction.
     */
    val version: String = readVersionName()

    /**
     * The write is asynchronous; the new value reaches the screen through the themeMode store
     * flow, not from this call.
     */
    fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch { settingsStore.setThemeMode(mode) }
    }

    fun setAppLanguage(language: AppLanguage) {
        viewModelScope.launch { settingsStore.setAppLanguage(language) }
    }

    /**
     * Runs once per ViewModel instance, so a session that is still missing its uid is tried again
     * the next time the screen's ViewModel is created.
     */
    init {
        viewModelScope.launch { enrichLegacyAccountIdentity() }
    }

    /** 旧会话缺少 uid 时，必要时先刷新，再补全用户信息并保存。 */
    private suspend fun enrichLegacyAccountIdentity() {
        // Nothing to do without a stored session or when it already has a non-blank uid.
        val current = authStore.load() ?: return
        if (!current.user?.uid.isNullOrBlank()) return
        // Any failure while refreshing, fetching user info or saving is swallowed, and the stored
        // session stays as it was.
        runCatching {
            val refreshed = if (current.isExpired()) {
                // An expired token is refreshed through the single-flight path so that concurrent
                // refreshes share one call. Null means the session was signed out meanwhile.
                authLifecycle.refreshSingleFlight(current, oauthClient::refresh) ?: return
            } else {
                current
            }
            // Both the enriched session and the session it was built from are passed to
            // saveIfCurrent.
            authStore.saveIfCurrent(oauthClient.enrichUserInfo(refreshed), refreshed)
        }
    }

    /**
     * Revoke runs only when signOut returns the session it ended, and a failed revoke is ignored,
     * so local sign-out completes without the network.
     */
    fun signOut() {
        AppLogger.info("settings", "sign out requested")
        authLifecycle.signOut()?.let { session ->
            viewModelScope.launch { runCatching { oauthClient.revoke(session) } }
        }
    }

    /**
     * Image transfers are purged before the repository cache, both off the main thread; the caller
     * gets no completion signal.
     */
    fun clearCache() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                AppLogger.info("settings", "local cache clear requested")
                imageTransfers.purgeAll()
                repository.clearCache()
            }
        }
    }

    /**
     * onResult runs on viewModelScope's main dispatcher and receives either the exported file or
     * the failure.
     */
    fun exportLogs(onResult: (Result<File>) -> Unit) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    AppLogger.info("settings", "log export requested")
                    AppLogger.export(getApplication())
                }
            }
            onResult(result)
        }
    }

    /**
     * Same pattern as exportLogs: the IO work is wrapped in a Result and handed back on the main
     * dispatcher.
     */
    fun clearLogs(onDone: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            onDone(withContext(Dispatchers.IO) { runCatching { AppLogger.clear(getApplication()) } })
        }
    }

    fun refreshKeepAliveDiagnostics() {
        _keepAliveDiagnostics.value = readKeepAliveDiagnostics()
    }

    /**
     * Tries the per-app exemption request first; if it resolves to no activity or to the android
     * package, opens the general battery optimization list instead. A failure of that fallback
     * comes back as a failed Result, and diagnostics are read again in either case.
     */
    fun openBatteryOptimizationSettings(): Result<Unit> {
        val context = getApplication<Application>()
        return runCatching {
            val direct = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (context.startActivityIfResolvable(direct).not()) {
                context.startActivity(fallback)
            }
        }.also { refreshKeepAliveDiagnostics() }
    }

    /**
     * A failure to start the app details page is returned as a failed Result rather than thrown.
     */
    fun openAppDetails(): Result<Unit> {
        val context = getApplication<Application>()
        return runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.also { refreshKeepAliveDiagnostics() }
    }

    /**
     * Falls back to a dash when the package lookup fails or versionName is null.
     */
    private fun readVersionName(): String = runCatching {
        val context = getApplication<Application>()
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "—"

    /**
     * Below Android 13, posting notifications needs no runtime permission, so it counts as
     * granted; a missing PowerManager counts as not exempt. remoteServiceConfigured depends only
     * on the manager base URL being non-blank.
     */
    private fun readKeepAliveDiagnostics(): KeepAliveDiagnostics {
        val context = getApplication<Application>()
        val notificationGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        val powerManager = context.getSystemService(PowerManager::class.java)
        val batteryExempt = powerManager?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        return KeepAliveDiagnostics(
            notificationGranted,
            batteryExempt,
            remoteServiceConfigured = RemoteConfig.manager.baseUrl.isNotBlank(),
            remoteServiceRunning = RemoteConnectionService.isRunning.value,
        )
    }
}

/**
 * Any non-blank URL counts as configured; null or blank gets the not-configured label.
 */
internal fun remoteServiceLabel(remoteManagerUrl: String?): String = when {
    remoteManagerUrl.isNullOrBlank() -> "未配置"
    else -> "已配置"
}

/**
 * NeedsRescan and Offline share the not-connected label; the when has no else branch, so every
 * ConnectionState subtype must be listed here.
 */
internal fun ConnectionState.remoteConnectionLabel(): String = when (this) {
    is ConnectionState.Connected -> "已连接"
    is ConnectionState.Connecting -> "连接中"
    is ConnectionState.Reconnecting -> "重连中"
    is ConnectionState.NeedsRescan -> "未连接"
    is ConnectionState.Offline -> "未连接"
}

/**
 * Without user info, the subject supplies both title and uid. Otherwise the title is the first
 * non-blank of name, preferred username and email, and email becomes the subtitle only when it
 * differs from the title ignoring case. Example: with only email set, the title is the trimmed
 * email and the subtitle is null.
 */
internal fun RemoteAuthSession.toSettingsAccountDisplay(): SettingsAccountDisplay {
    val u = user ?: return SettingsAccountDisplay(
        title = subjectDisplayLabel(subject),
        subtitle = null,
        uid = subject.trim().takeIf { it.isNotEmpty() },
    )
    val title = firstNonBlank(u.name, u.preferredUsername, u.email) ?: subjectDisplayLabel(subject)
    val email = u.email?.trim()?.takeIf { it.isNotEmpty() }
    val subtitle = email?.takeIf { !it.equals(title, ignoreCase = true) }
    // Falls back to the trimmed subject, and is null when both are blank.
    val uid = u.uid?.trim()?.takeIf { it.isNotEmpty() }
        ?: subject.trim().takeIf { it.isNotEmpty() }
    return SettingsAccountDisplay(title = title, subtitle = subtitle, uid = uid)
}

/**
 * Returns the first value that is not null or blank, trimmed, or null when there is none.
 */
private fun firstNonBlank(vararg values: String?): String? =
    values.firstOrNull { !it.isNullOrBlank() }?.trim()

/**
 * Starts the intent only when it resolves to an activity outside the android package, and reports
 * whether it did; a match owned by that package counts as unresolved, so the caller uses its
 * fallback.
 */
private fun Context.startActivityIfResolvable(intent: Intent): Boolean {
    val resolved = intent.resolveActivity(packageManager) ?: return false
    if (resolved.packageName == "android") return false
    startActivity(intent)
    return true
}
