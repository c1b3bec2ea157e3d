/*
 * Drives the in-app upgrade flow: it decides when to check for an update, exposes the outcome as a
 * StateFlow, and downloads the offered APK. Checks enter through submit, from setActive, check,
 * the network-restored callback or a self-rescheduling timer; only one request runs at a time, and
 * intents that arrive during it join it. Freshness, failure backoff and snooze data live in
 * SharedPreferences, so gating survives process restarts. A download generation counter plus a
 * (versionCode, downloadUrl) identity lets late progress, failures or finished files from
 * superseded downloads be discarded. Timer and network-triggered checks only fire after
 * setActive(true).
 */
package com.zallaro.remote.upgrade

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.logging.AppLogger
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class AppUpgradeViewModel
/**
 * Every collaborator is injected here; the secondary constructor supplies the production ones, and
 * registerNetworkCallback set to false skips callback registration.
 */
internal constructor(
    application: Application,
    private val client: AppUpgradeServing,
    private val requestFactory: () -> AppUpgradeRequest,
    private val prefs: SharedPreferences,
    private val connectivity: ConnectivityManager,
    initialNetworkUnavailable: Boolean,
    private val registerNetworkCallback: Boolean,
    private val processPresentationState: AppUpgradeProcessPresentationState,
) : AndroidViewModel(application) {

    // requestFactory runs on each check, so locale and the stored uid (empty when nothing is
    // stored) are read at check time; a device reporting no ABI makes it throw, which the check's
    // catch handles as a failed check. processPresentationState is the file-level instance, so the
    // latch is shared by every view model built this way.
    constructor(application: Application) : this(
        application = application,
        client = AppUpgradeClient(application),
        requestFactory = {
            val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: throw AppUpgradeContractException("device ABI is required")
            AppUpgradeRequest(
                locale = Locale.getDefault().toString(),
                manufacturer = Build.MANUFACTURER,
                osVersion = Build.VERSION.RELEASE,
                uid = RemoteAuthStore.get(application).load()?.subject.orEmpty(),
                abi = abi,
            )
        },
        prefs = application.getSharedPreferences("dim_remote_upgrade", Context.MODE_PRIVATE),
        connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager,
        initialNetworkUnavailable =
            (application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetwork == null,
        registerNetworkCallback = true,
        processPresentationState = appUpgradeProcessPresentationState,
    )

    private val _state = MutableStateFlow(AppUpgradeUiState())
    val state: StateFlow<AppUpgradeUiState> = _state.asStateFlow()
    // Separates the first activation, which submits Launch, from later ones, which submit
    // Foreground.
    private var started = false
    private var active = false
    // Raised by any manual intent, including one that joins a running request, so that request
    // reports its outcome as manual.
    private var requestWantsManualResult = false
    private var requestJob: Job? = null
    private var timerJob: Job? = null
    private var downloadJob: Job? = null
    // Bumped by every new download and every invalidation; download callbacks compare it with the
    // value they captured at start.
    @Volatile private var downloadGeneration = 0L
    // Seeded from whether an active network existed at construction; reads and writes go through
    // the view model's monitor because network callbacks run on a ConnectivityManager thread.
    private var networkWasUnavailable = initialNetworkUnavailable
    private var networkCallbackRegistered = false
    private val networkCallback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Read-and-clear: only the first onAvailable after a loss retries. Lost sets true,
                // the next onAvailable returns true and stores false, and any further onAvailable
                // returns false.
                val shouldRetry = synchronized(this@AppUpgradeViewModel) {
                    networkWasUnavailable.also { networkWasUnavailable = false }
                }
                if (shouldRetry) {
                    // Moves onto viewModelScope before reading active and calling submit, which
                    // touch state that is otherwise accessed there.
                    viewModelScope.launch { if (active) submit(AppUpgradeCheckIntent.NetworkRestored) }
                }
            }

            override fun onLost(network: Network) { synchronized(this@AppUpgradeViewModel) { networkWasUnavailable = true } }
        }

    // Migration runs first so that later snooze reads see the converted keys; a failed
    // registration is logged and leaves networkCallbackRegistered false, so onCleared will not
    // unregister.
    init {
        migrateLegacySkip()
        if (registerNetworkCallback) {
            runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }
                .onSuccess { networkCallbackRegistered = true }
                .onFailure { AppLogger.warn("upgrade", "upgrade network callback registration failed", throwable = it) }
        }
    }

    // Repeating the same value is ignored. Deactivating cancels only the pending timer, while a
    // running request or download continues.
    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (!value) {
            timerJob?.cancel()
            timerJob = null
            return
        }
        val intent = if (started) AppUpgradeCheckIntent.Foreground else AppUpgradeCheckIntent.Launch
        started = true
        submit(intent)
    }

    // A non-manual call maps to Foreground, which is subject to the freshness gate in submit.
    fun check(manual: Boolean) = submit(if (manual) AppUpgradeCheckIntent.Manual else AppUpgradeCheckIntent.Foreground)

    internal fun submit(intent: AppUpgradeCheckIntent) {
        // Set before the join check, so a manual tap during an automatic request still gets a
        // result notice.
        if (intent.manual) requestWantsManualResult = true
        // A joining intent starts nothing else; apart from the manual flag it has no effect.
        if (requestJob?.isActive == true) {
            AppLogger.debug("upgrade", "upgrade check joined", mapOf("intent" to intent.wireName, "admission" to "joined"))
            return
        }
        val now = System.currentTimeMillis()
        // Launch and manual intents bypass the gate; every other intent is admitted only if
        // shouldRequestAutomaticUpgrade accepts the persisted freshness for the installed version.
        if (intent != AppUpgradeCheckIntent.Launch &&
            !intent.manual &&
            !shouldRequestAutomaticUpgrade(now, readInstalledVersionCode(), readFreshness())
        ) {
            AppLogger.debug(
                "upgrade",
                "automatic check skipped by freshness",
                mapOf("intent" to intent.wireName, "admission" to "ttl_gated"),
            )
            // A gated intent still re-arms the timer, so automatic checking continues.
            scheduleNextAutomaticCheck()
            return
        }
        val manualResult = intent.manual
        requestWantsManualResult = manualResult
        _state.value = _state.value.copy(checking = true, notice = null)
        // Version code of the installed build.
        val installedVersionCode = readInstalledVersionCode()
        requestJob = viewModelScope.launch {
            try {
                // requestFactory is called inside the try, so an exception from building the
                // request is handled as a check failure.
                val info = selectAvailableUpgrade(
                    installedVersionCode,
                    client.check(requestFactory()),
                )
                // Read after the network call, so manual intents that joined while it ran are
                // counted.
                val showManualResult = requestWantsManualResult
                // Called on every successful check; the result is combined with the manual flag
                // into forceEligible.
                val forceEligible = processPresentationState.record(info)
                val nowMillis = System.currentTimeMillis()
                val visible = shouldShowUpgrade(
                    info = info,
                    forceEligible = showManualResult || forceEligible,
                    skippedVersionCode = readSnoozedVersionCode(),
                    snoozeUntilMillis = readSnoozeUntilMillis(),
                    nowMillis = nowMillis,
                )
                // A success clears the last failure time and resets the failure count, which ends
                // any backoff.
                persistSuccess(installedVersionCode, nowMillis)
                val current = _state.value
                // Identity is (versionCode, downloadUrl). A null result always counts as changed;
                // for example, an offer of (5, u1) replaced by (5, u1) keeps its progress and apk,
                // while (6, u1) resets them.
                val identityChanged = current.available?.downloadIdentity() != info?.downloadIdentity() || info == null
                // Bumps the generation and cancels any running download, so its callbacks stop
                // writing before the state is reset below.
                if (identityChanged) invalidateDownload()
                _state.value = _state.value.copy(
                    checking = false,
                    available = info,
                    sheetVisible = visible,
                    downloadState = if (identityChanged) AppUpgradeDownloadState.Idle else current.downloadState,
                    progress = if (identityChanged) null else current.progress,
                    apk = if (identityChanged) null else current.apk,
                    notice = if (showManualResult && info == null) "当前已是最新版本" else null,
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancellation, for example when the scope is cleared, is not
                // recorded as a failure.
                throw error
            } catch (error: Exception) {
                // Only intents flagged to count toward backoff record a failure; all others leave
                // the freshness record untouched.
                if (intent.countsTowardAutomaticBackoff) {
                    persistFailure(installedVersionCode, System.currentTimeMillis())
                }
                AppLogger.warn("upgrade", "upgrade check failed", throwable = error)
                // Keeps the previous offer and download state; a notice appears only for a manual
                // request.
                _state.value = _state.value.copy(
                    checking = false,
                    notice = if (requestWantsManualResult) "检查更新失败，请稍后重试" else null,
                )
            } finally {
                // The job is still active inside its own finally, so requestJob must be nulled
                // first, or scheduleNextAutomaticCheck would return without arming the timer.
                requestWantsManualResult = false
                requestJob = null
                scheduleNextAutomaticCheck()
            }
        }
    }

    // Cancels any earlier timer so at most one is pending; no timer is armed while inactive or
    // during a request, because that request's finally re-arms it.
    private fun scheduleNextAutomaticCheck() {
        timerJob?.cancel()
        timerJob = null
        if (!active || requestJob?.isActive == true) return
        val now = System.currentTimeMillis()
        val nextAt = nextAutomaticUpgradeAtMillis(
            nowMillis = now,
            installedVersionCode = readInstalledVersionCode(),
            freshness = readFreshness(),
        )
        timerJob = viewModelScope.launch {
            // The wait is at least one second: a nextAt already five minutes past still waits
            // 1,000 ms, which avoids a tight resubmit loop.
            delay((nextAt - now).coerceAtLeast(1_000L))
            if (active) submit(AppUpgradeCheckIntent.Timer)
        }
    }

    // Does nothing without an offer or while a download is running; restarting from Idle or Ready
    // cancels the previous job and bumps the generation.
    fun download() {
        val info = _state.value.available ?: return
        if (_state.value.downloadState == AppUpgradeDownloadState.Downloading) return
        downloadJob?.cancel()
        downloadGeneration += 1
        val generation = downloadGeneration
        val identity = info.downloadIdentity()
        _state.value = _state.value.copy(
            downloadState = AppUpgradeDownloadState.Downloading,
            progress = null,
            notice = null,
        )
        downloadJob = viewModelScope.launch {
            val file = try {
                // Updates only progress through a compareAndSet loop, retrying when state changed
                // in between, and stops once the download is no longer current. For example, a
                // check that replaces the offer mid-download breaks the identity match, so the
                // progress is dropped.
                client.download(info) { progress ->
                    var current = _state.value
                    while (isCurrentDownload(generation, identity, current)) {
                        val next = current.copy(progress = progress)
                        if (_state.compareAndSet(current, next)) break
                        current = _state.value
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failure from a superseded download is ignored without logging or a notice.
                if (!isCurrentDownload(generation, identity, _state.value)) return@launch
                AppLogger.warn("upgrade", "APK download failed", throwable = error)
                _state.value = _state.value.copy(
                    downloadState = AppUpgradeDownloadState.Idle,
                    progress = null,
                    apk = null,
                    notice = "下载失败，请重试",
                )
                return@launch
            }
            // A file that finishes after its download was superseded is deleted instead of being
            // exposed.
            if (!isCurrentDownload(generation, identity, _state.value)) {
                file.delete()
                return@launch
            }
            _state.value =
                _state.value.copy(downloadState = AppUpgradeDownloadState.Ready, progress = 100, apk = file)
        }
    }

    // The generation is incremented before the cancel, so a callback still running sees a
    // mismatch; callers reset the download fields in state themselves.
    private fun invalidateDownload() {
        downloadGeneration += 1
        downloadJob?.cancel()
        downloadJob = null
    }

    // All three must hold; the Downloading check also rejects writes once the state has been reset
    // to Idle or Ready.
    private fun isCurrentDownload(generation: Long, identity: DownloadIdentity, current: AppUpgradeUiState): Boolean =
        downloadGeneration == generation &&
            current.available?.downloadIdentity() == identity &&
            current.downloadState == AppUpgradeDownloadState.Downloading

    // The same versionCode served from a new URL counts as a different download.
    private fun AppUpgradeInfo.downloadIdentity(): DownloadIdentity = versionCode to downloadUrl

    // Dismissing and skipping apply the same 24-hour snooze.
    fun dismiss() = snoozeAvailableOrdinaryUpdate()

    fun skip() = snoozeAvailableOrdinaryUpdate()

    // Forced updates, and any update while a download runs, cannot be snoozed. The snooze stores
    // the versionCode plus now + 86,400,000 ms, so a snooze at 1,000 lasts until 86,401,000.
    private fun snoozeAvailableOrdinaryUpdate() {
        val info = _state.value.available ?: return
        if (info.updateType.forced || _state.value.downloadState == AppUpgradeDownloadState.Downloading) return
        val now = System.currentTimeMillis()
        prefs
            .edit()
            .putLong(KEY_SNOOZED_VERSION, info.versionCode)
            .putLong(KEY_SNOOZE_UNTIL, now + 86_400_000L)
            .apply()
        _state.value = _state.value.copy(sheetVisible = false)
    }

    // Call after the notice has been shown so it is not shown again.
    fun consumeNotice() { _state.value = _state.value.copy(notice = null) }

    override fun onCleared() {
        timerJob?.cancel()
        downloadJob?.cancel()
        // Only a callback that was actually registered is unregistered; errors from unregistering
        // are swallowed.
        if (networkCallbackRegistered) runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        super.onCleared()
    }

    // -1 marks a missing value: the checked version must be positive, timestamps must be
    // non-negative, and a negative stored count is clamped to 0.
    private fun readFreshness(): AppUpgradeFreshness = AppUpgradeFreshness(
        checkedVersionCode = prefs.getLong(KEY_CHECKED_VERSION_CODE, -1L).takeIf { it > 0L },
        lastSuccessAtMillis = prefs.getLong(KEY_LAST_SUCCESS_AT, -1L).takeIf { it >= 0L },
        lastFailureAtMillis = prefs.getLong(KEY_LAST_FAILURE_AT, -1L).takeIf { it >= 0L },
        failureCount = prefs.getInt(KEY_FAILURE_COUNT, 0).coerceAtLeast(0),
    )

    // API 28 and later provide the long version code; older releases widen the int versionCode.
    private fun readInstalledVersionCode(): Long {
        val app = getApplication<Application>()
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    // A missing value or a non-positive stored value reads as null.
    private fun readSnoozedVersionCode(): Long? = prefs.getLong(KEY_SNOOZED_VERSION, -1L).takeIf { it > 0 }

    private fun readSnoozeUntilMillis(): Long? =
        prefs.getLong(KEY_SNOOZE_UNTIL, -1L).takeIf { it >= 0L }

    private fun persistSuccess(installedVersionCode: Long, completedAt: Long) {
        prefs
            .edit()
            .putLong(KEY_CHECKED_VERSION_CODE, installedVersionCode)
            .putLong(KEY_LAST_SUCCESS_AT, completedAt)
            .remove(KEY_LAST_FAILURE_AT)
            .putInt(KEY_FAILURE_COUNT, 0)
            .apply()
    }

    // The count increments only when the stored record belongs to the same installed version. With
    // stored 42 and count 2, installed 42 gives 3 and installed 43 gives 1. lastSuccessAt is left
    // as it was.
    private fun persistFailure(installedVersionCode: Long, failedAt: Long) {
        val previous = readFreshness()
        val failureCount = if (previous.checkedVersionCode == installedVersionCode) previous.failureCount + 1 else 1
        prefs
            .edit()
            .putLong(KEY_CHECKED_VERSION_CODE, installedVersionCode)
            .putLong(KEY_LAST_FAILURE_AT, failedAt)
            .putInt(KEY_FAILURE_COUNT, failureCount)
            .apply()
    }

    // Converts a legacy skip into a 24-hour snooze unless a snooze already exists. The legacy key
    // is removed even when its value is not positive. The block-taking apply is Kotlin's scope
    // function on the editor, and the final apply() commits.
    private fun migrateLegacySkip() {
        if (prefs.contains(KEY_LEGACY_SKIPPED_VERSION) && !prefs.contains(KEY_SNOOZED_VERSION)) {
            val legacyVersion = prefs.getLong(KEY_LEGACY_SKIPPED_VERSION, -1L)
            prefs.edit().remove(KEY_LEGACY_SKIPPED_VERSION).apply {
                if (legacyVersion > 0L) {
                    putLong(KEY_SNOOZED_VERSION, legacyVersion)
                        .putLong(KEY_SNOOZE_UNTIL, System.currentTimeMillis() + 86_400_000L)
                }
            }.apply()
        }
    }

    private companion object {
        const val KEY_SNOOZED_VERSION = "snoozed_version"
        const val KEY_SNOOZE_UNTIL = "snooze_until"
        const val KEY_LEGACY_SKIPPED_VERSION = "skipped_version"
        const val KEY_CHECKED_VERSION_CODE = "checked_version_code"
        const val KEY_LAST_SUCCESS_AT = "last_success_at"
        const val KEY_LAST_FAILURE_AT = "last_failure_at"
        const val KEY_FAILURE_COUNT = "failure_count"
    }
}

/**
 * (versionCode, downloadUrl), compared to tell whether a download still matches the current offer.
 */
private typealias DownloadIdentity = Pair<Long, String>

/**
 * A single instance for the whole process, shared by every view model built through the secondary
 * constructor; its latch resets only in a new process.
 */
private val appUpgradeProcessPresentationState = AppUpgradeProcessPresentationState()
