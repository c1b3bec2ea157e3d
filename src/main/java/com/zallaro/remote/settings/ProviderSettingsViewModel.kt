/*
 * Drives the provider settings screen for one selected computer, publishing each change as a new
 * ProviderSettingsUiState through a single StateFlow. Selecting a computer, or one coming back
 * online, runs load, which relinks the device, checks support and fetches a snapshot;
 * applySnapshot then maps the snapshot's access state onto the phase. Toggles show an optimistic
 * copy of the snapshot at once, mark the provider pending and send the request with the provider
 * version the screen showed. When a request fails, handleMutationFailure restores or replaces the
 * snapshot. Two collectors started in init reload after a reconnection or a newer remote revision,
 * and asynchronous results are dropped once their computer is no longer selected.
 */
package com.zallaro.remote.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.rcp.ProviderSettingsSnapshot
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.rcp.RcpRequestException
import com.zallaro.remote.rcp.RemoteProviderSettingsItem
import com.zallaro.remote.rcp.providerSettingsWireJson
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

class ProviderSettingsViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * Shared connection manager; every request, connection state and remote event used by this
     * screen comes from it.
     */
    private val connection = ConnectionManager.get(application)
    /**
     * Single source of truth for the screen; each update writes a new copy instead of changing
     * fields in place.
     */
    private val _state = MutableStateFlow(ProviderSettingsUiState())

    val state: StateFlow<ProviderSettingsUiState> = _state.asStateFlow()

    /**
     * Both collectors start at construction and live as long as viewModelScope; until a computer
     * is selected they ignore what they receive.
     */
    init {
        observeConnections()
        observeInvalidations()
    }

    /**
     * Replaces the computer list and settles the selection, then loads, leaves alone or marks
     * Disconnected depending on whether the selected computer is online and whether it just
     * changed.
     */
    fun setComputers(computers: List<ProviderComputerOption>) {
        // Duplicate ids keep only their first entry, so the later first { } lookups match exactly
        // one option.
        val nextComputers = computers.distinctBy { it.id }
        val current = _state.value
        // Keeps the current selection if it is still listed, otherwise auto-selects only when
        // exactly one computer remains. Example: selected "a" with new list [b] gives "b"; with
        // new list [b, c] it gives null and the screen falls back to SelectComputer.
        val selectedId = current.selectedComputerId
            ?.takeIf { id -> nextComputers.any { it.id == id } }
            ?: nextComputers.singleOrNull()?.id

        // With no selection, the snapshot and both in-flight id sets are dropped so nothing from
        // the previous computer stays on screen.
        _state.value = if (selectedId == null) {
            current.copy(
                computers = nextComputers,
                selectedComputerId = null,
                phase = ProviderSettingsPhase.SelectComputer,
                snapshot = null,
                pendingProviderIds = emptySet(),
                refreshingProviderIds = emptySet(),
            )
        } else {
            current.copy(computers = nextComputers, selectedComputerId = selectedId)
        }

        // Reloads only when the selection changed or the selected computer was offline in the
        // previous list; an unchanged online selection keeps its data. An offline selection is
        // shown as Disconnected instead.
        if (selectedId != null && nextComputers.first { it.id == selectedId }.online) {
            if (selectedId != current.selectedComputerId ||
                current.computers.first { it.id == selectedId }.online.not()
            ) {
                load(selectedId)
            }
        } else if (selectedId != null) {
            applyDisconnected(selectedId)
        }
    }

    /**
     * Throws IllegalArgumentException for an id that is not in computers. Re-selecting the current
     * computer is ignored unless it sits in SelectComputer or Disconnected, so an active load or a
     * Ready snapshot is not thrown away.
     */
    fun selectComputer(computerId: String) {
        val option = _state.value.computers.firstOrNull { it.id == computerId }
            ?: throw IllegalArgumentException("Unknown computer: $computerId")
        if (_state.value.selectedComputerId == computerId &&
            _state.value.phase != ProviderSettingsPhase.SelectComputer &&
            _state.value.phase != ProviderSettingsPhase.Disconnected
        ) {
            return
        }

        // The snapshot is cleared first, so the old computer's data is not shown while load or
        // applyDisconnected sets the new phase.
        _state.value = _state.value.copy(
            selectedComputerId = computerId,
            snapshot = null,
            notice = null,
        )
        if (option.online) load(computerId) else applyDisconnected(computerId)
    }

    /**
     * Does nothing without a selection; otherwise it restarts the full load whatever the current
     * phase is.
     */
    fun retry() {
        val computerId = _state.value.selectedComputerId ?: return
        load(computerId)
    }

    /**
     * Skipped while a load is running, so coming back to the foreground does not start a second
     * load for the same computer.
     */
    fun onForeground() {
        if (_state.value.phase == ProviderSettingsPhase.Loading) return
        val computerId = _state.value.selectedComputerId ?: return
        load(computerId)
    }

    fun consumeNotice() {
        if (_state.value.notice == null) return
        _state.value = _state.value.copy(notice = null)
    }

    /**
     * Ignored when the computer does not offer this toggle or a change to the same provider is
     * still pending, which keeps at most one mutation per provider in flight. A new request id is
     * made for each call.
     */
    fun setProviderEnabled(provider: RemoteProviderSettingsItem, enabled: Boolean) {
        if (!isProviderToggleAvailable(provider) ||
            provider.id in _state.value.pendingProviderIds
        ) {
            return
        }
        val computerId = _state.value.selectedComputerId ?: return
        mutateProvider(
            computerId = computerId,
            provider = provider,
            optimistic = { providerSettingsAfterProviderToggle(it, provider.id, enabled) },
        ) {
            connection.setProviderEnabled(
                computerId = computerId,
                providerId = provider.id,
                enabled = enabled,
                expectedVersion = provider.providerVersion,
                requestId = UUID.randomUUID().toString(),
            ).snapshot
        }
    }

    /**
     * Gated on canToggleModels; it shares pendingProviderIds with provider toggles, so a pending
     * model change also blocks the provider switch of the same provider, and the reverse.
     */
    fun setModelEnabled(
        provider: RemoteProviderSettingsItem,
        modelId: String,
        enabled: Boolean,
    ) {
        if (!provider.actions.canToggleModels ||
            provider.id in _state.value.pendingProviderIds
        ) {
            return
        }
        val computerId = _state.value.selectedComputerId ?: return
        mutateProvider(
            computerId = computerId,
            provider = provider,
            optimistic = {
                providerSettingsAfterModelToggle(it, provider.id, modelId, enabled)
            },
        ) {
            connection.setProviderModelEnabled(
                computerId = computerId,
                providerId = provider.id,
                modelId = modelId,
                enabled = enabled,
                expectedVersion = provider.providerVersion,
                requestId = UUID.randomUUID().toString(),
            ).snapshot
        }
    }

    /**
     * Refreshes have their own in-flight set and make no optimistic change, so a provider can be
     * refreshed while one of its mutations is still pending, but not twice at once.
     */
    fun refresh(provider: RemoteProviderSettingsItem) {
        if (!provider.actions.canRefresh ||
            provider.id in _state.value.refreshingProviderIds
        ) {
            return
        }
        val computerId = _state.value.selectedComputerId ?: return
        _state.value = _state.value.copy(
            refreshingProviderIds = _state.value.refreshingProviderIds + provider.id,
            notice = null,
        )
        viewModelScope.launch {
            try {
                // Eight-second cap; a timeout reaches the catch as TimeoutCancellationException
                // and is handled like any other failure.
                val snapshot = withTimeout(8_000L) {
                    connection.refreshProviderSettings(
                        computerId = computerId,
                        providerId = provider.id,
                        expectedVersion = provider.providerVersion,
                        requestId = UUID.randomUUID().toString(),
                    ).snapshot
                }
                // The result is discarded if the user has moved to another computer meanwhile.
                if (_state.value.selectedComputerId == computerId) {
                    applySnapshot(snapshot)
                }
            } catch (throwable: Throwable) {
                // The fallback is the snapshot on screen when the failure happens, since refresh
                // made no optimistic change that would need undoing.
                handleMutationFailure(throwable, computerId, _state.value.snapshot)
            } finally {
                // The refreshing id is removed only while this computer is still selected.
                if (_state.value.selectedComputerId == computerId) {
                    _state.value = _state.value.copy(
                        refreshingProviderIds = _state.value.refreshingProviderIds - provider.id,
                    )
                }
            }
        }
    }

    /**
     * Puts the screen into Loading for computerId, clearing the snapshot, the in-flight ids and
     * the notice, then relinks, checks support and fetches the list in a coroutine, capping the
     * relink and the fetch at eight seconds each. Earlier loads are not cancelled; each one writes
     * only while its computer is selected.
     */
    private fun load(computerId: String) {
        _state.value = _state.value.copy(
            selectedComputerId = computerId,
            phase = ProviderSettingsPhase.Loading,
            snapshot = null,
            pendingProviderIds = emptySet(),
            refreshingProviderIds = emptySet(),
            notice = null,
        )
        viewModelScope.launch {
            try {
                val reconnected = withTimeout(8_000L) {
                    connection.ensureRemoteDeviceLinkNow(computerId)
                }
                // A failed relink, or a link that is still not connected afterwards, shows
                // Disconnected rather than an error.
                if (!reconnected || !connection.isComputerConnected(computerId)) {
                    applyDisconnected(computerId)
                    return@launch
                }

                // Computers without provider settings support get Unsupported without any list
                // request.
                if (!connection.supportsProviderSettings(computerId)) {
                    applyIfSelected(computerId) {
                        it.copy(
                            phase = ProviderSettingsPhase.Unsupported,
                            snapshot = null,
                        )
                    }
                    return@launch
                }
                val snapshot = withTimeout(8_000L) {
                    connection.providerSettingsList(computerId)
                }
                // applySnapshot throws for an unknown access state; that lands in the catch below
                // and ends in the Error phase while the link is up.
                if (_state.value.selectedComputerId == computerId) applySnapshot(snapshot)
            } catch (error: Throwable) {
                // Timeouts count as load failures; other cancellations propagate.
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                // The link is checked again, so a failure caused by a dropped connection reads as
                // Disconnected, while a failure on a live link shows Error with the load-failure
                // notice.
                if (!connection.isComputerConnected(computerId)) {
                    applyDisconnected(computerId)
                } else {
                    applyIfSelected(computerId) {
                        it.copy(
                            phase = ProviderSettingsPhase.Error,
                            snapshot = null,
                            notice = "模型供应加载失败",
                        )
                    }
                }
            }
        }
    }

    /**
     * Sends nothing when no snapshot is on screen. Otherwise it shows the optimistic copy at once
     * and adds provider.id to pendingProviderIds until the request ends; previous is kept as the
     * state to restore on failure.
     */
    private fun mutateProvider(
        computerId: String,
        provider: RemoteProviderSettingsItem,
        optimistic: (ProviderSettingsSnapshot) -> ProviderSettingsSnapshot,
        request: suspend () -> ProviderSettingsSnapshot,
    ) {
        val previous = _state.value.snapshot ?: return
        _state.value = _state.value.copy(
            snapshot = optimistic(previous),
            pendingProviderIds = _state.value.pendingProviderIds + provider.id,
            notice = null,
        )
        viewModelScope.launch {
            try {
                // The snapshot returned by the computer replaces the optimistic copy, so the
                // screen ends up with the computer's view, not the local guess.
                val snapshot = withTimeout(8_000L) { request() }
                if (_state.value.selectedComputerId == computerId) applySnapshot(snapshot)
            } catch (throwable: Throwable) {
                handleMutationFailure(throwable, computerId, previous)
            } finally {
                // Pending is cleared on success and failure alike, but only while the same
                // computer is selected.
                if (_state.value.selectedComputerId == computerId) {
                    _state.value = _state.value.copy(
                        pendingProviderIds = _state.value.pendingProviderIds - provider.id,
                    )
                }
            }
        }
    }

    /**
     * Checks run in this order: a cancellation other than a timeout is rethrown so scope
     * cancellation still ends the coroutine; a stale computer is ignored; a dropped link shows
     * Disconnected; a failure that is not an RcpRequestException triggers a full reload, because
     * the outcome on the computer is unknown; a structured error goes to
     * providerSettingsAfterMutationFailure.
     */
    private fun handleMutationFailure(
        error: Throwable,
        computerId: String,
        fallback: ProviderSettingsSnapshot?,
    ) {
        if (error is CancellationException && error !is TimeoutCancellationException) throw error
        if (_state.value.selectedComputerId != computerId) return
        if (!connection.isComputerConnected(computerId)) {
            applyDisconnected(computerId)
            return
        }
        if (error !is RcpRequestException) {
            _state.value = _state.value.copy(
                phase = ProviderSettingsPhase.Loading,
                snapshot = null,
                notice = "操作结果未知，正在同步最新状态",
            )
            load(computerId)
            return
        }

        // The error data may carry a failureKind string and a fresh snapshot; when either is
        // absent it becomes null.
        val kind = error.data?.get("failureKind")?.jsonPrimitive?.contentOrNull
        val snapshot = error.data?.get("snapshot")?.let {
            providerSettingsWireJson.decodeFromJsonElement<ProviderSettingsSnapshot>(it)
        }
        _state.value = providerSettingsAfterMutationFailure(
            current = _state.value,
            failureKind = kind,
            latest = snapshot,
            fallback = fallback,
        )
    }

    /**
     * allowed maps to Ready and keeps the snapshot; host_disabled and unsupported map to their
     * phases with the snapshot cleared; any other value throws IllegalStateException. The
     * in-flight id sets and the notice are left unchanged.
     */
    private fun applySnapshot(snapshot: ProviderSettingsSnapshot) {
        val currentState = _state.value
        val phase = when (snapshot.access.state) {
            "allowed" -> ProviderSettingsPhase.Ready
            "host_disabled" -> ProviderSettingsPhase.HostDisabled
            "unsupported" -> ProviderSettingsPhase.Unsupported
            else -> error("Unknown provider settings access: ${snapshot.access.state}")
        }
        _state.value = currentState.copy(
            phase = phase,
            snapshot = if (snapshot.access.state == "allowed") snapshot else null,
        )
    }

    /**
     * Shows Disconnected only if computerId is still selected, dropping the snapshot and the
     * notice.
     */
    private fun applyDisconnected(computerId: String) {
        applyIfSelected(computerId) {
            it.copy(
                phase = ProviderSettingsPhase.Disconnected,
                snapshot = null,
                notice = null,
            )
        }
    }

    /**
     * Guard used by the asynchronous paths, so a late result for a computer the user has left
     * never overwrites the state of the new selection.
     */
    private fun applyIfSelected(
        computerId: String,
        transform: (ProviderSettingsUiState) -> ProviderSettingsUiState,
    ) {
        if (_state.value.selectedComputerId == computerId) {
            _state.value = transform(_state.value)
        }
    }

    /**
     * For the selected computer, Connected reloads only when the screen is Disconnected, so a
     * Ready screen is not fetched again. Connecting and Reconnecting leave the screen as it is,
     * and any other state, including no entry at all, shows Disconnected.
     */
    private fun observeConnections() {
        viewModelScope.launch {
            connection.computerConnectionStates.collect { states ->
                val selected = _state.value.selectedComputerId ?: return@collect
                when (states[selected]) {
                    is ConnectionState.Connected -> {
                        if (_state.value.phase == ProviderSettingsPhase.Disconnected) {
                            load(selected)
                        }
                    }
                    is ConnectionState.Connecting,
                    is ConnectionState.Reconnecting -> Unit
                    else -> applyDisconnected(selected)
                }
            }
        }
    }

    /**
     * Handles only ProviderSettingsUpdated for the selected computer while Ready and idle; events
     * that arrive during a pending mutation or refresh are dropped, and the screen gets its data
     * from that request's response.
     */
    private fun observeInvalidations() {
        viewModelScope.launch {
            connection.scopedEvents.collect { scoped ->
                val event = scoped.event as? RcpEvent.ProviderSettingsUpdated ?: return@collect
                val current = _state.value
                if (scoped.computerId != current.selectedComputerId ||
                    current.phase != ProviderSettingsPhase.Ready ||
                    current.pendingProviderIds.isNotEmpty() ||
                    current.refreshingProviderIds.isNotEmpty()
                ) {
                    return@collect
                }
                // Reloads only for a strictly newer revision, and a missing snapshot counts as -1.
                // Example: with snapshot revision 7, an event with revision 7 is ignored and
                // revision 8 starts a load.
                if (event.revision > (current.snapshot?.revision ?: -1L)) {
                    load(requireNotNull(current.selectedComputerId))
                }
            }
        }
    }
}

private const val PROVIDER_SETTINGS_TIMEOUT_MS = 8_000L

/** The provider's own switch may be flipped only when the computer offers that action. */
fun isProviderToggleAvailable(provider: RemoteProviderSettingsItem): Boolean = provider.actions.canToggleProvider

/**
 * Optimistic edit of a single provider: status becomes connected only when enabling a provider
 * that has credentials, so enabling one without credentials still shows disabled. Other providers
 * are returned unchanged.
 */
fun providerSettingsAfterProviderToggle(
    snapshot: ProviderSettingsSnapshot,
    providerId: String,
    enabled: Boolean,
): ProviderSettingsSnapshot = snapshot.copy(
    providers = snapshot.providers.map { provider ->
        if (provider.id == providerId) {
            provider.copy(
                enabled = enabled,
                status = if (enabled && provider.credentialConfigured) "connected" else "disabled",
            )
        } else provider
    },
)

/**
 * Flips one model and recomputes enabledModelCount from the resulting list rather than adjusting
 * it. Example: with m1 on and m2 off, enabling m2 gives 2, while enabling m1 again leaves 1.
 */
fun providerSettingsAfterModelToggle(
    snapshot: ProviderSettingsSnapshot,
    providerId: String,
    modelId: String,
    enabled: Boolean,
): ProviderSettingsSnapshot = snapshot.copy(
    providers = snapshot.providers.map { provider ->
        if (provider.id != providerId) return@map provider
        val models = provider.models.map { model -> if (model.id == modelId) model.copy(enabled = enabled) else model }
        provider.copy(models = models, enabledModelCount = models.count { it.enabled })
    },
)

/**
 * version_conflict shows the computer's latest snapshot, or the fallback when none came, with a
 * conflict notice; host_disabled clears the snapshot and shows HostDisabled. Every other kind,
 * null included, restores the fallback as Ready, with a retry notice for refresh_failed and a
 * reverted-change notice otherwise.
 */
fun providerSettingsAfterMutationFailure(
    current: ProviderSettingsUiState,
    failureKind: String?,
    latest: ProviderSettingsSnapshot?,
    fallback: ProviderSettingsSnapshot?,
): ProviderSettingsUiState = when (failureKind) {
    "version_conflict" -> current.copy(
        snapshot = latest ?: fallback,
        phase = ProviderSettingsPhase.Ready,
        notice = "状态已在其他位置更新",
    )
    "host_disabled" -> current.copy(
        snapshot = null,
        phase = ProviderSettingsPhase.HostDisabled,
        notice = null,
    )
    else -> current.copy(
        snapshot = fallback,
        phase = ProviderSettingsPhase.Ready,
        notice = if (failureKind == "refresh_failed") "刷新失败，请重试" else "修改失败，已恢复原状态",
    )
}
