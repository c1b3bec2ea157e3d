/*
 * Drives the account screen: it loads usage and referral, loads reset batches per type, and
 * applies usage resets, publishing everything through one state flow. Requests capture the account
 * epoch and a generation counter when they start, and publish only if both are unchanged when they
 * finish, so stale results are dropped. An epoch change seen on the auth snapshot flow wipes the
 * state and bumps both counters. Applying a reset takes a key in AccountResetApplyCoordinator,
 * reuses a stored intent's idempotency key, and keeps or clears that intent depending on how the
 * call ends.
 */
package com.zallaro.remote.settings

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.account.AccountApiError
import com.zallaro.remote.data.account.AccountEndpoint
import com.zallaro.remote.data.account.RemoteAccountApi
import com.zallaro.remote.data.account.UsageResetIntentStore
import com.zallaro.remote.data.account.UsageResetType
import com.zallaro.remote.data.remote.RemoteAuthLifecycleCoordinator
import com.zallaro.remote.data.remote.RemoteAuthStore
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val authStore = RemoteAuthStore.get(application)
    private val authLifecycle = RemoteAuthLifecycleCoordinator.get(application)
    private val api = RemoteAccountApi(authStore, authLifecycle)
    private val intents = UsageResetIntentStore.get(application)
    private val _state = MutableStateFlow(AccountDataState())
    /**
     * Epoch for which a refresh was last started; null forces load() to fetch again.
     */
    private var loadedEpoch: Long? = null
    /**
     * Seeded from the current snapshot so an initial emission with the same epoch does not wipe
     * state.
     */
    private var observedEpoch = authStore.currentSnapshot().accountEpoch
    /**
     * Bumped by each refresh and by a successful reset; only the latest refresh may publish.
     */
    private var readGeneration = 0L
    private var batchGeneration = 0L

    val state: StateFlow<AccountDataState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime; on an account switch every field, including
            // applying and notice, goes back to its default.
            authStore.snapshot.collect { snapshot ->
                if (snapshot.accountEpoch != observedEpoch) {
                    observedEpoch = snapshot.accountEpoch
                    loadedEpoch = null
                    readGeneration += 1
                    batchGeneration += 1
                    _state.value = AccountDataState()
                }
            }
        }
    }

    /**
     * No-op when signed out, during an initial load, or when the current epoch was already loaded,
     * so repeated calls are cheap.
     */
    fun load() {
        val snapshot = authStore.currentSnapshot()
        if (snapshot.session == null || _state.value.loading) return
        if (loadedEpoch != snapshot.accountEpoch) refresh(initial = true)
    }

    fun refresh(initial: Boolean = false) {
        val snapshot = authStore.currentSnapshot()
        if (snapshot.session == null) return
        val epoch = snapshot.accountEpoch
        val generation = ++readGeneration
        // Set before the fetch finishes, so a failed load is not retried by load() for the same
        // epoch.
        loadedEpoch = epoch
        viewModelScope.launch {
            // Manual refreshes are held for at least one second.
            val startedAt = if (initial) null else SystemClock.elapsedRealtime()
            // Initial load with no cached usage shows loading; an initial load with cached usage,
            // or any manual refresh, shows refreshing instead.
            _state.value = _state.value.copy(
                loading = initial && _state.value.usage == null,
                refreshing = !initial || _state.value.usage != null,
                usageError = null,
                referralError = null,
            )
            // Each fetch is wrapped in runCatching, so one failing does not cancel the other.
            val usageResult = async { runCatching { api.fetchUsage() } }
            val referralResult = async { runCatching { api.fetchReferral() } }
            val usage = usageResult.await()
            val referral = referralResult.await()
            if (startedAt != null) {
                // A 300 ms fetch waits another 700 ms; a 1200 ms fetch gives -200 and waits
                // nothing.
                val minimumDelay = ACCOUNT_REFRESH_MINIMUM_VISIBLE_MS - (SystemClock.elapsedRealtime() - startedAt)
                if (minimumDelay > 0L) delay(minimumDelay)
            }
            // Dropped when the account changed or a newer refresh or reset superseded this one;
            // that newer work clears the flags.
            if (authStore.currentSnapshot().accountEpoch != epoch || readGeneration != generation) return@launch
            val previous = _state.value
            // Failures keep the previous data and set an error; a success clears its error.
            _state.value = previous.copy(
                loading = false, refreshing = false,
                usage = usage.getOrNull() ?: previous.usage,
                referral = referral.getOrNull() ?: previous.referral,
                usageError = usage.exceptionOrNull()?.accountMessage(),
                referralError = referral.exceptionOrNull()?.accountMessage(),
            )
        }
    }

    fun loadBatches(type: UsageResetType) {
        val snapshot = authStore.currentSnapshot()
        if (snapshot.session == null) return
        val epoch = snapshot.accountEpoch
        val generation = ++batchGeneration
        viewModelScope.launch {
            // Only one type is tracked as loading, so starting another type replaces the
            // indicator.
            _state.value = _state.value.copy(
                batchesLoading = type,
                batchesError = _state.value.batchesError - type,
            )
            runCatching { api.fetchResetBatches() }
                .onSuccess { batches ->
                    if (authStore.currentSnapshot().accountEpoch != epoch || batchGeneration != generation) return@launch
                    // With no usage loaded this is null, so only subscription-scoped batches with
                    // a null subscription id pass the filter.
                    val subscriptionId = _state.value.usage?.subscriptionId
                    // Account-scoped batches count only for window resets;
                    // subscription-scoped batches only when they belong to the
                    // current subscription.
                    val source = if (type == UsageResetType.WINDOW) batches.window else batches.monthlyFull
                    val visible = source.filter {
                        (it.scopeType == "account" && type == UsageResetType.WINDOW) ||
                            (it.scopeType == "subscription" && it.subscriptionId == subscriptionId)
                    }
                    // Replaces only this type's list; the other type's cached batches stay.
                    _state.value = _state.value.copy(
                        batches = _state.value.batches + (type to visible),
                        batchesLoading = null,
                    )
                }
                .onFailure { error ->
                    if (authStore.currentSnapshot().accountEpoch != epoch || batchGeneration != generation) return@launch
                    _state.value = _state.value.copy(
                        batchesLoading = null,
                        batchesError = _state.value.batchesError + (type to error.accountMessage()),
                    )
                }
        }
    }

    fun applyReset(type: UsageResetType) {
        // Local guard; the coordinator below also guards across ViewModel instances.
        if (_state.value.applying != null) return
        val snapshot = authStore.currentSnapshot()
        // Silently does nothing without a session, loaded usage, and a subscription id.
        val session = snapshot.session ?: return
        val usage = _state.value.usage ?: return
        val subscriptionId = usage.subscriptionId ?: return
        val principal = principalKey(session.issuer, session.subject)
        val epoch = snapshot.accountEpoch
        // For an issuer "Issuer.Test/" and subject "u1", the key starts "issuer.test|u1|", then
        // the subscription id and the type's wire value.
        val coordinatorKey = "$principal|$subscriptionId|${type.wireValue}"
        // Another holder of the same target means this call returns without touching state.
        if (!AccountResetApplyCoordinator.acquire(coordinatorKey)) return
        // Set synchronously so a second tap hits the applying guard before the coroutine starts.
        _state.value = _state.value.copy(applying = type)
        viewModelScope.launch {
            try {
                // The stored intent supplies the idempotency key, so a repeated
                // attempt for the same target reuses the same key.
                val intent = try {
                    intents.getOrCreate(principal, subscriptionId, type)
                } catch (error: Exception) {
                    if (authStore.currentSnapshot().accountEpoch == epoch) {
                        _state.value = _state.value.copy(
                            applying = null,
                            notice = AccountNotice(message = error.accountMessage(), success = false),
                        )
                    }
                    // No API call is made without an intent; the finally block still releases the
                    // coordinator key.
                    return@launch
                }
                try {
                    val result = api.applyReset(
                        subscriptionId = subscriptionId,
                        type = type,
                        idempotencyKey = intent.idempotencyKey,
                    )
                    // The intent is cleared before the epoch check, so a used key is dropped even
                    // after an account switch.
                    intents.clear(intent)
                    if (authStore.currentSnapshot().accountEpoch != epoch) return@launch
                    // Invalidates any refresh started before the reset, so it cannot overwrite the
                    // post-reset usage.
                    readGeneration += 1
                    // Credits and resets from the result are merged into the latest usage, falling
                    // back to the usage captured at the start.
                    val current = (_state.value.usage ?: usage)
                        .copy(credits = result.credits, resets = result.resets)
                    _state.value = _state.value.copy(
                        usage = current,
                        applying = null,
                        loading = false,
                        refreshing = false,
                        notice = if (result.replayed) null else AccountNotice(message = "reset_applied", success = true),
                    )
                } catch (error: Exception) {
                    // Only errors the contract confirms as terminal drop the
                    // stored intent; any other failure keeps it so the same key
                    // can be replayed.
                    val terminal = error.accountResetIntentIsContractConfirmedTerminal()
                    val clearError =
                        if (terminal) runCatching { intents.clear(intent) }.exceptionOrNull() else null
                    if (authStore.currentSnapshot().accountEpoch == epoch) {
                        _state.value = _state.value.copy(
                            applying = null,
                            notice = AccountNotice(
                                message = (clearError ?: error).accountMessage(),
                                success = false,
                            ),
                        )
                        // After a terminal rejection, a refresh resyncs usage and is held for at
                        // least one second.
                        if (terminal) refresh()
                    }
                }
            } finally {
                // Always released, including after early returns, exceptions or cancellation.
                AccountResetApplyCoordinator.release(coordinatorKey)
                // Clears a leftover applying flag only if it still belongs to this call and this
                // account.
                if (
                    authStore.currentSnapshot().accountEpoch == epoch &&
                    _state.value.applying == type
                ) {
                    _state.value = _state.value.copy(applying = null)
                }
            }
        }
    }

    fun consumeNotice() {
        _state.value = _state.value.copy(notice = null)
    }

    /**
     * Null when no issuer is stored or its origin cannot be derived.
     */
    fun planUrl(): String? =
        authStore.load()?.issuer?.let { issuer ->
            runCatching { RemoteAccountApi.issuerOrigin(issuer) + "/console/subscription" }.getOrNull()
        }

    /**
     * Issuer is trimmed, loses trailing slashes and is lowercased, so " Issuer.Test// " and
     * "issuer.test" give the same key; subject is kept verbatim.
     */
    private fun principalKey(issuer: String, subject: String): String =
        "${issuer.trim().trimEnd('/').lowercase(Locale.ROOT)}|$subject"

}

/**
 * Only 400, 403 or 422 from the reset-apply endpoint count; a 409, a 500 or a network error keeps
 * the intent.
 */
fun Throwable.accountResetIntentIsContractConfirmedTerminal(): Boolean =
    this is AccountApiError &&
        endpoint == AccountEndpoint.RESET_APPLY &&
        status in setOf(400, 403, 422)

private const val ACCOUNT_REFRESH_MINIMUM_VISIBLE_MS = 1000L

/**
 * Prefers the server's message, then the exception message, then a fixed fallback.
 */
private fun Throwable.accountMessage(): String = when (this) {
    is AccountApiError -> serverMessage ?: message ?: "Account request failed"
    else -> message ?: "Account request failed"
}
