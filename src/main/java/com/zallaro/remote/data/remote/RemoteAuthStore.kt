/*
 * Keeps one signed-in session in private SharedPreferences and mirrors it into a StateFlow
 * snapshot. Every change goes through write under a lock, which persists the session and then
 * advances the account epoch unless issuer, client and subject stay the same. The conditional save
 * and clear act only when the stored session still equals an expected one, and refresh passes
 * these as callbacks to a coordinator. A second store keeps a per-install device id, and both
 * stores are shared through get.
 */
package com.zallaro.remote.data.remote

import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

internal fun RemoteUserInfo.displayLabel(): String =
    firstNonBlank(name, email, preferredUsername) ?: subjectDisplayLabel(subject)

/**
 * Subjects that look like an email are shown as they are.
 */
internal fun subjectDisplayLabel(subject: String): String =
    if (subject.contains("@")) subject else "User ID $subject"

/** Returns the first value that is neither null nor blank, trimmed. */
private fun firstNonBlank(vararg values: String?): String? =
    values.firstOrNull { !it.isNullOrBlank() }?.trim()

/** Same principal and same refresh token. */
internal fun remoteAuthRefreshGenerationMatches(
    current: RemoteAuthSession?,
    expected: RemoteAuthSession,
): Boolean =
    current != null &&
        current.issuer == expected.issuer &&
        current.clientId == expected.clientId &&
        current.subject == expected.subject &&
        current.refreshToken == expected.refreshToken

/** Same issuer, client and subject. */
internal fun remoteAuthPrincipalMatches(
    current: RemoteAuthSession?,
    expected: RemoteAuthSession,
): Boolean =
    current != null &&
        current.issuer == expected.issuer &&
        current.clientId == expected.clientId &&
        current.subject == expected.subject

/**
 * Holds the signed-in session. accountEpoch moves on whenever the stored principal changes (sign
 * in as someone else, sign out), so account-scoped work can tell that its data is stale.
 */
internal class RemoteAuthStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val refreshCoordinator = RemoteAuthRefreshCoordinator()
    private val lock = Any()
    /**
     * Starts from whatever decodes from disk, and the epoch starts at 0 in each new store
     * instance.
     */
    private val _snapshot = MutableStateFlow(RemoteAuthSnapshot(decode(prefs.getString(KEY_SESSION, null)), 0L))

    val snapshot: StateFlow<RemoteAuthSnapshot> = _snapshot.asStateFlow()
    /**
     * Emits only when the session itself changes, not on epoch-only updates.
     */
    val session: Flow<RemoteAuthSession?> = _snapshot.map { it.session }.distinctUntilChanged()

    fun currentSnapshot(): RemoteAuthSnapshot = _snapshot.value

    fun load(): RemoteAuthSession? = _snapshot.value.session

    fun save(session: RemoteAuthSession) = synchronized(lock) { write(session) }

    /** Saves only while [expected] is still the stored session. */
    fun saveIfCurrent(session: RemoteAuthSession, expected: RemoteAuthSession): Boolean = synchronized(lock) {
        // Compares the whole data class, so a changed token or user field also counts as a
        // mismatch.
        if (load() != expected) return false
        write(session)
        true
    }

    fun clear() = synchronized(lock) { write(null) }

    fun clearIfCurrent(expected: RemoteAuthSession): Boolean = synchronized(lock) {
        if (load() != expected) return false
        write(null)
        true
    }

    /**
     * Hands the coordinator read and conditional-write callbacks, so a refresh result is stored,
     * or the session cleared, only while the stored session still equals what it expects.
     */
    suspend fun refreshSingleFlight(
        source: RemoteAuthSession,
        invalidateIfCurrent: (RemoteAuthSession) -> Boolean = ::clearIfCurrent,
        refresh: suspend (RemoteAuthSession) -> RemoteAuthSession,
    ): RemoteAuthSession = refreshCoordinator.refresh(
        source,
        ::load,
        ::saveIfCurrent,
        invalidateIfCurrent,
        ::remoteAuthRefreshFailureInvalidatesSession,
        refresh,
    )

    private fun write(session: RemoteAuthSession?) {
        // apply writes to disk asynchronously; the in-memory snapshot below is updated at once.
        val editor = prefs.edit()
        if (session == null) editor.remove(KEY_SESSION) else editor.putString(KEY_SESSION, json.encodeToString(RemoteAuthSession.serializer(), session))
        editor.apply()
        val previous = _snapshot.value
        // Epoch 3 plus a refreshed token for the same principal stays 3; a different subject gives
        // 4; clearing then gives 5, and clearing again gives 6.
        val epoch = if (session != null && remoteAuthPrincipalMatches(previous.session, session)) {
            previous.accountEpoch
        } else {
            previous.accountEpoch + 1
        }
        _snapshot.value = RemoteAuthSnapshot(session, epoch)
    }

    /**
     * Missing or unreadable JSON yields null, so a corrupt entry reads as signed out.
     */
    private fun decode(raw: String?): RemoteAuthSession? =
        raw?.let { runCatching { json.decodeFromString(RemoteAuthSession.serializer(), it) }.getOrNull() }

    companion object {
        private const val PREFS_NAME = "dim_remote_auth"
        private const val KEY_SESSION = "session"
        /**
         * Extra fields in stored JSON are ignored when decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        @Volatile
        private var instance: RemoteAuthStore? = null

        /**
         * Double-checked locking; the instance holds only the application context.
         */
        fun get(context: Context): RemoteAuthStore =
            instance ?: synchronized(this) {
                instance ?: RemoteAuthStore(context.applicationContext).also { instance = it }
            }
    }
}

/** A random id made once per install; it names this phone to the remote manager. */
class RemoteClientDeviceStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Serializes first-run creation so two calls on one instance cannot both find no id and store
     * different ones.
     */
    @Synchronized
    fun loadOrCreate(): RemoteClientDeviceIdentity {
        val id = prefs.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_ID, it).apply()
        }
        // The name is recomputed each call; if both manufacturer and model are blank it becomes
        // Android.
        val name = listOf(Build.MANUFACTURER, Build.MODEL).filter { !it.isNullOrBlank() }.joinToString(" ")
        return RemoteClientDeviceIdentity(id, name.ifBlank { "Android" })
    }

    companion object {
        private const val PREFS_NAME = "dim_remote_client_device"
        private const val KEY_ID = "clientDeviceId"

        @Volatile
        private var instance: RemoteClientDeviceStore? = null

        fun get(context: Context): RemoteClientDeviceStore =
            instance ?: synchronized(this) {
                instance ?: RemoteClientDeviceStore(context.applicationContext).also { instance = it }
            }
    }
}
