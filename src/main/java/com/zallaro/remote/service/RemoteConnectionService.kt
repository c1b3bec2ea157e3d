/*
 * Keeps a foreground data-sync service running while remote credentials are stored, and stops
 * itself when they are missing at creation, at a start command or during a periodic check.
 * onCreate enters the foreground before anything else. ensureSyncStarted then gates the presence
 * loop, the default-network callback and the observe collectors, and onStartCommand reruns that
 * gate without observe. Every coroutine shares one scope, which the STOP action and onDestroy
 * cancel. Task-complete notifications come from RunEnded events and from projection status
 * transitions, each deduplicated by its own synchronized set and posted only while no activity is
 * started.
 */
package com.zallaro.remote.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.zallaro.remote.MainActivity
import com.zallaro.remote.R
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.RemoteLifecycleCoordinator
import com.zallaro.remote.data.SessionRepository
import com.zallaro.remote.data.isExecutionInFlight
import com.zallaro.remote.data.remoteSessionCacheId
import com.zallaro.remote.data.db.AppDatabase
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.settings.AppLanguage
import com.zallaro.remote.data.settings.SettingsStore
import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.rcp.SessionSummary
import com.zallaro.remote.ui.i18n.localizeUiText

import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Foreground service that keeps the remote-sync lifecycle alive while signed in.
 *
 * It shows a `remote_connection` ongoing notification with the current
 * connection state and a STOP action, and posts a `task_complete`
 * notification when a run finishes while the app is backgrounded.
 *
 * Completion is detected from `RunEnded` events and from session projections
 * whose execution status leaves the in-flight state.
 */
class RemoteConnectionService : Service() {
    /**
     * SupervisorJob keeps one failing collector or loop from cancelling the others. The scope is
     * cancelled in onDestroy and when the STOP action is handled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Non-null only after a successful registration; it is the guard against registering twice and
     * is cleared before unregistering.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Run ids already notified, so a replayed `RunEnded` can't fire the
     * completion notification twice.
     */
    private val notifiedRuns = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * Last execution status seen per session cache key. The stored previous value is what lets
     * recordProjectionExecution spot a change from in-flight to finished. This class only ever
     * puts entries here.
     */
    private val projectionExecution = Collections.synchronizedMap(LinkedHashMap<String, String?>())
    /**
     * Holds keys of the form cacheKey:timestamp. A later completion of the same session with a new
     * timestamp produces a new key and can notify again.
     */
    private val notifiedProjectionCompletions = Collections.synchronizedSet(LinkedHashSet<String>())

    /** Latest app language from settings, used to localize notification text. */
    @Volatile private var appLanguage = AppLanguage.SYSTEM

    /** Periodic presence refresh; only one loop runs at a time. */
    private var deviceLinkMaintainJob: Job? = null

    /**
     * Binding is refused, so the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set first so observers see the service as running even if it stops itself a few lines
        // later.
        _isRunning.value = true
        AppLogger.install(this)
        AppLogger.info("service", "remote connection service created")
        // Channels must exist before the ongoing notification is posted on them.
        ensureChannels()
        // Foreground is entered before the auth check, so even the signed-out path meets the
        // startForegroundService contract before removing the notification.
        startForegroundCompat(buildOngoing(ConnectionManager.get(this).connectionState.value))
        // observe is launched only here, so repeated start commands never add duplicate
        // collectors.
        if (ensureSyncStarted()) {
            startDeviceLinkMaintainLoop()
            registerNetworkCallback()
            observe()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = ConnectionManager.get(this)
        // This action comes from the notification's STOP button built in buildOngoing.
        if (intent?.action == ACTION_STOP) {
            AppLogger.info("service", "remote connection service stop requested")
            // Cancels the collectors so the state change below cannot post the ongoing
            // notification again after it is removed.
            scope.cancel()
            manager.disconnect()
            // Stop from the notification: drop the connection and the whole service.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            // Not sticky, so the system does not recreate a service the user stopped.
            return START_NOT_STICKY
        }
        // The loop and the callback guard themselves, so rerunning them per command is idempotent,
        // but onLaunch runs again on each command that passes the gate.
        if (ensureSyncStarted()) {
            startDeviceLinkMaintainLoop()
            registerNetworkCallback()
        }
        // Restarts only resume sync when stored credentials are still present.
        return START_STICKY
    }

    /**
     * Single-argument variant; it goes to the same handler, with no type in the log fields.
     */
    override fun onTimeout(startId: Int) {
        handleForegroundTimeout(startId, fgsType = null)
    }

    // Android can ask a foreground-service owner to release its runtime
    // budget; the service then stops itself.
    override fun onTimeout(startId: Int, fgsType: Int) {
        handleForegroundTimeout(startId, fgsType = fgsType)
    }

    override fun onDestroy() {
        AppLogger.info("service", "remote connection service destroyed")
        _isRunning.value = false
        // Unregistered before the scope is cancelled, so no further onAvailable launches are
        // attempted into the scope.
        unregisterNetworkCallback()
        scope.cancel()
        super.onDestroy()
    }

    private fun observe() {
        val manager = ConnectionManager.get(this)
        // Keep the ongoing notification's label in sync with the live state.
        scope.launch {
            // Each state emission rebuilds and reposts the ongoing notification under the same id,
            // replacing it in place.
            manager.connectionState.collect { s ->
                if (hasNotifPermission()) {
                    NotificationManagerCompat.from(this@RemoteConnectionService)
                        .notify(ONGOING_ID, buildOngoing(s))
                }
            }
        }
        // Re-localize the channels and the ongoing notification when the app language changes.
        scope.launch {
            // appLanguage is assigned before ensureChannels so the recreated channels and the
            // notification pick up the new language; re-creating an existing channel id updates
            // its name and description.
            SettingsStore.get(applicationContext).appLanguage.collect { language ->
                appLanguage = language
                ensureChannels()
                if (hasNotifPermission()) {
                    NotificationManagerCompat.from(this@RemoteConnectionService)
                        .notify(ONGOING_ID, buildOngoing(manager.connectionState.value))
                }
            }
        }
        scope.launch {
            // Each scoped event carries the endpoint, computer and project ids used to build cache
            // keys and deep links.
            manager.scopedEvents.collect { scoped ->
                when (val event = scoped.event) {
                    is RcpEvent.RunEnded ->
                        // Only notify for runs that finish while the app is backgrounded.
                        if (isBackgrounded && notifiedRuns.add(event.runId)) {
                            // isBackgrounded is checked first, so a run id is added to
                            // notifiedRuns only when a notification is actually posted.
                            notifyTaskComplete(
                                sessionId = event.sessionId,
                                endpointId = scoped.endpointId,
                                computerId = scoped.computerId,
                                projectId = scoped.projectId,
                            )
                        }
                    is RcpEvent.SessionProjectionSnapshot ->
                        recordProjectionExecution(
                            event.computerId,
                            event.projectId,
                            event.endpointId,
                            event.sessions,
                        )
                    is RcpEvent.SessionProjectionUpdated ->
                        recordProjectionExecution(
                            event.computerId,
                            event.projectId,
                            event.endpointId,
                            listOf(event.session),
                        )
                    else -> {}
                }
            }
        }
    }

    /**
     * Returns false after stopping the service when no credentials are stored; otherwise tells the
     * coordinator to launch and returns true.
     */
    private fun ensureSyncStarted(): Boolean {
        if (RemoteAuthStore.get(this).load() == null) {
            AppLogger.warn("service", "remote sync skipped because auth is missing")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return false
        }

        RemoteLifecycleCoordinator.get(this).onLaunch()
        return true
    }

    /**
     * Periodic presence refresh every 5 minutes. Safe to call repeatedly;
     * a loop that is still active is left running. If the user signs out,
     * the loop stops the service.
     */
    private fun startDeviceLinkMaintainLoop() {
        // An active job is kept, so at most one loop exists per service instance.
        val existing = deviceLinkMaintainJob
        if (existing != null && existing.isActive) {
            return
        }
        deviceLinkMaintainJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first maintenance happens one interval after
                // start; onLaunch already covers startup.
                delay(REMOTE_PRESENCE_REFRESH_INTERVAL_MS)
                // Credentials are re-read each tick, so signing out elsewhere in the app is
                // noticed within one interval.
                val auth = RemoteAuthStore.get(this@RemoteConnectionService).load()
                if (auth == null) {
                    // Signed out from this device. Tear down so we don't
                    // keep a long-running service that can't do anything.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    // stopSelf leads to onDestroy, which cancels the scope; returning here just
                    // ends this loop at once.
                    return@launch
                }
                AppLogger.debug("service", "periodic remote presence refresh")
                RemoteLifecycleCoordinator.get(this@RemoteConnectionService).onMaintenance()
            }
        }
    }

    /**
     * Submits a network-changed lifecycle intent whenever the default network
     * becomes available while signed in.
     */
    private fun registerNetworkCallback() {
        // Only one callback is ever registered per instance.
        if (networkCallback != null) {
            return
        }
        // If the connectivity service is missing, networkCallback stays null and a later start
        // command tries again.
        val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                AppLogger.info("service", "network available, submitting lifecycle intent")
                // Credentials are checked inside the scope at each availability, so a sign-out
                // after registration suppresses the lifecycle intent.
                scope.launch {
                    RemoteAuthStore.get(this@RemoteConnectionService).load() ?: return@launch
                    RemoteLifecycleCoordinator.get(this@RemoteConnectionService)
                        .onNetworkChanged(network.toString())
                }
            }
        }
        try {
            connectivityManager.registerDefaultNetworkCallback(callback)
            // Assigned only after registration succeeds; on failure the field stays null and the
            // next start command retries.
            networkCallback = callback
        } catch (error: Throwable) {
            AppLogger.warn(
                "service",
                "network callback registration failed",
                throwable = error,
            )
        }
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        // Cleared before the system call so a failed unregister still leaves the field empty for
        // any later registration.
        networkCallback = null
        val connectivityManager = getSystemService(ConnectivityManager::class.java) ?: return
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (error: Throwable) {
            AppLogger.warn(
                "service",
                "network callback unregister failed",
                throwable = error,
            )
        }
    }

    private fun handleForegroundTimeout(startId: Int, fgsType: Int?) {
        // Record why the connection went away, then give up the foreground component.
        val fields = if (fgsType == null) emptyMap() else mapOf("fgsType" to fgsType.toString())
        // fields is empty for the single-argument onTimeout, otherwise it holds the foreground
        // service type as text.
        AppLogger.warn("service", "remote connection service foreground timeout", fields)
        // Records a reconnect reason on the connection manager so the drop can be explained after
        // the service is gone.
        ConnectionManager.get(this).recordReconnectReason("前台服务超时停止")
        // Flipped immediately rather than waiting for onDestroy to run.
        _isRunning.value = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf with startId stops only if no newer start command has arrived, so a fresh start
        // keeps the service alive.
        stopSelf(startId)
    }

    private fun recordProjectionExecution(
        computerId: String,
        projectId: String?,
        endpointId: String,
        sessions: List<SessionSummary>,
    ) {
        // The status is stored before the check, so each snapshot or update advances the
        // comparison even while the app is in the foreground.
        for (session in sessions) {
            val key = remoteSessionCacheId(computerId, projectId, endpointId, session.id)
            val previous = projectionExecution.put(key, session.executionStatus)
            // Example: key K held an in-flight status and the new status is not in flight while
            // backgrounded, so this fires; the first sighting (previous null) never notifies.
            if (
                previous != null &&
                    isExecutionInFlight(previous) &&
                    !isExecutionInFlight(session.executionStatus) &&
                    isBackgrounded
            ) {
                // Generation is K:activityAt, or K:updatedAt when activityAt is null, so the same
                // completion reported twice with the same timestamp notifies once.
                val generation = buildString {
                    append(key)
                    append(':')
                    append(session.activityAt ?: session.updatedAt)
                }
                if (notifiedProjectionCompletions.add(generation)) {
                    notifyTaskComplete(session.id, endpointId, computerId, projectId)
                }
            }
        }
    }

    /**
     * True when the process lifecycle is below STARTED, that is, no activity of the app is
     * started.
     */
    private val isBackgrounded: Boolean
        get() = !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    private fun notifyTaskComplete(
        sessionId: String?,
        endpointId: String?,
        computerId: String? = null,
        projectId: String? = null,
    ) {
        // Permission is checked up front so no lookup coroutine is launched when nothing can be
        // shown.
        if (!hasNotifPermission()) return
        // The title lookup reads the session repository, so it runs on the service scope.
        scope.launch {
            // Matches the cached entry by composite cache id or by bare session id; any failure
            // yields null, and a blank title counts as missing.
            val title = sessionId?.let {
                runCatching {
                    val cacheId = remoteSessionCacheId(computerId, projectId, endpointId, it)
                    SessionRepository.get(AppDatabase.get(applicationContext))
                        .sessions()
                        .first()
                        .firstOrNull { entry -> entry.id == cacheId || entry.id == it }
                        ?.title
                }.getOrNull()
            }?.takeIf { it.isNotBlank() }
            // Without a usable title the text falls back to a localized default message.
            val text = title ?: localized("DimAgent 已完成当前任务")
            val builder = NotificationCompat.Builder(this@RemoteConnectionService, CH_TASK)
                .setSmallIcon(R.drawable.ic_stat_remote)
                .setContentTitle(localized("任务完成"))
                .setContentText(text)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(openSessionIntent(sessionId, endpointId, computerId, projectId))
            // The id depends only on the session, so a second completion of one session replaces
            // its earlier notification.
            NotificationManagerCompat.from(this@RemoteConnectionService)
                .notify(taskNotifId(sessionId), builder.build())
        }
    }

    private fun buildOngoing(state: ConnectionState): Notification {
        // Exhaustive over the connection states; each raw label is passed through localized below.
        val raw = when (state) {
            ConnectionState.Connected -> "已连接"
            ConnectionState.Connecting -> "连接中…"
            ConnectionState.Reconnecting -> "重连中…"
            ConnectionState.Offline -> "已断开"
            is ConnectionState.NeedsRescan -> "需要重新连接"
        }
        // Localized with the currently configured language.
        val text = localized(raw)
        // Fixed request code 1 with FLAG_IMMUTABLE, so every rebuild resolves to the same STOP
        // PendingIntent.
        val stopPi = PendingIntent.getService(
            this,
            1,
            Intent(this, RemoteConnectionService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CH_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_remote)
            .setContentTitle(localized("dim 远程连接"))
            .setContentText(text)
            .setOngoing(true)
            // Persistent while the service runs; the user taps STOP to tear it down.
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openAppIntent())
            .addAction(0, localized("停止"), stopPi)
            .build()
    }

    /**
     * Request code 0 and single-top, so tapping reuses an existing top MainActivity instead of
     * stacking another.
     */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE,
    )

    private fun openSessionIntent(
        sessionId: String?,
        endpointId: String?,
        computerId: String?,
        projectId: String?,
    ): PendingIntent {
        // Without both a session and an endpoint there is no target to open, so the plain app
        // intent is used.
        if (sessionId.isNullOrBlank() || endpointId.isNullOrBlank()) {
            return openAppIntent()
        }

        val target = RemoteNotificationTarget(computerId, projectId, endpointId, sessionId)
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putRemoteNotificationTarget(target)

        // Request code is per session so intents for different sessions stay separate;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
        return PendingIntent.getActivity(
            this,
            taskNotifId(sessionId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The data-sync type passed here must also be declared for the service in the manifest.
     */
    private fun startForegroundCompat(notif: Notification) {
        // Data-sync type: the service keeps a long-lived network session.
        startForeground(
            ONGOING_ID,
            notif,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    private fun ensureChannels() {
        // With no NotificationManager, channel creation is skipped entirely.
        val mgr = getSystemService(NotificationManager::class.java) ?: return
        mgr.createNotificationChannel(
            NotificationChannel(
                CH_ONGOING,
                localized("远程连接"),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = localized("保持与电脑端的后台连接")
                setShowBadge(false)
            },
        )
        mgr.createNotificationChannel(
            NotificationChannel(
                CH_TASK,
                localized("任务完成"),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = localized("任务执行完成时提醒") },
        )
    }

    /**
     * Below Android 13 posting needs no runtime permission, so this is true there.
     */
    private fun hasNotifPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Raw strings are looked up with the language last seen in settings, which starts as SYSTEM.
     */
    private fun localized(raw: String): String = localizeUiText(applicationContext, appLanguage, raw)

    /** Distinct per completed session so two finishing runs don't collapse. */
    private fun taskNotifId(sessionId: String?): Int =
        (100 + ((sessionId?.hashCode() ?: 0) and 0xFFFF))

    companion object {
        private const val CH_ONGOING = "remote_connection"
        private const val CH_TASK = "task_complete"
        const val ACTION_STOP = "com.zallaro.remote.action.STOP_SERVICE"
        private const val ONGOING_ID = 1

        // Whether the service is currently running.
        private val _isRunning = MutableStateFlow(false)
        // Read-only, process-wide view; true from onCreate until onDestroy or a foreground
        // timeout.
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

        fun start(context: Context) {
            try {
                // Start failures are caught and logged instead of propagating to the caller.
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, RemoteConnectionService::class.java),
                )
            } catch (error: Throwable) {
                // The logger is installed here because this can run before the service, and its
                // own install, exists.
                AppLogger.install(context)
                AppLogger.warn("service", "remote connection service start failed", throwable = error)
            }
        }

        fun startIfSignedIn(context: Context) {
            // Checking credentials first avoids starting a service that would only stop itself at
            // once.
            if (RemoteAuthStore.get(context.applicationContext).load() != null) {
                start(context)
            }
        }

        fun stop(context: Context) {
            // Leads to onDestroy; unlike the STOP action, this path does not call disconnect on
            // the connection manager.
            context.stopService(Intent(context, RemoteConnectionService::class.java))
        }
    }
}
