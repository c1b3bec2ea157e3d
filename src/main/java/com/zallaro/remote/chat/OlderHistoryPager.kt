package com.zallaro.remote.chat

import com.zallaro.remote.data.remoteMessageProtocolId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the last 48 characters; null is traced as "null".
 */
internal fun traceId(value: String?): String = value?.takeLast(48) ?: "null"

/**
 * Lists at most the first three ids.
 */
internal fun traceIds(values: Iterable<String>): String =
    values.take(3).joinToString(prefix = "[", postfix = "]") { traceId(it) }

/**
 * Pages older history for one bound session. The view model fetches each page and stores it in
 * Room; a request settles (Ready) only once Room has shown every message of the page, so the list
 * can keep its scroll anchor while the page lands. Ready stays until the viewport acknowledges it.
 */
internal class OlderHistoryPager(
    private val log: (String) -> Unit = olderHistoryPagerLog,
) {
    private val _state = MutableStateFlow(OlderHistoryState())
    val state: StateFlow<OlderHistoryState> = _state.asStateFlow()
    private var generation = 0L
    private var lastRequestId = 0L
    private var revision = 0L
    private var beforeMessageId: String? = null
    private var active: ActiveOlderHistoryRequest? = null
    private var sourceItemIdsAtRequest: Set<String> = emptySet()
    private var observedProtocolIds: Set<String> = emptySet()
    private var observedSourceItemIds: Set<String> = emptySet()

    /** A new latest window: paging restarts from its oldest message. */
    fun reset(hasMore: Boolean, beforeMessageId: String?) {
        generation += 1
        active = null
        this.beforeMessageId = beforeMessageId
        _state.value = OlderHistoryState(hasMore = hasMore && beforeMessageId != null)
        log("reset generation=$generation hasMore=${_state.value.hasMore} before=${traceId(beforeMessageId)}")
    }

    /** Starts a request unless one is loading or waiting for its viewport, or nothing is older. */
    fun begin(): OlderHistoryRequest? {
        val current = _state.value
        if (!current.hasMore || current.phase is OlderHistoryPhase.Loading || current.phase is OlderHistoryPhase.Ready) return null
        val before = beforeMessageId ?: return null
        lastRequestId += 1
        val request = OlderHistoryRequest(lastRequestId, generation, before)
        active = ActiveOlderHistoryRequest(request)
        sourceItemIdsAtRequest = observedSourceItemIds
        _state.value = current.copy(phase = OlderHistoryPhase.Loading(request.id))
        log("begin requestId=${request.id} before=${traceId(before)}")
        return request
    }

    /** Only a Failed request can be retried. */
    fun retry(): OlderHistoryRequest? {
        if (_state.value.phase !is OlderHistoryPhase.Failed) return null
        _state.value = _state.value.copy(phase = OlderHistoryPhase.Idle)
        return begin()
    }

    fun pageLoaded(request: OlderHistoryRequest, rawMessageIds: Set<String>, nextBeforeMessageId: String?, nextHasMore: Boolean) {
        val current = active?.takeIf { it.request == request } ?: return
        current.expectedRawMessageIds = rawMessageIds
        current.nextBeforeMessageId = nextBeforeMessageId
        current.nextHasMore = nextHasMore
        settleIfObserved()
    }

    fun failed(request: OlderHistoryRequest, message: String) {
        if (active?.request != request) return
        active = null
        _state.value = _state.value.copy(phase = OlderHistoryPhase.Failed(request.id, message))
        log("failed requestId=${request.id}")
    }

    /** Room published a snapshot; ids are Room (cache) message ids and timeline source item ids. */
    fun roomObserved(messageIds: Set<String>, sourceItemIds: Set<String>) {
        observedProtocolIds = messageIds.mapTo(hashSetOf(), ::remoteMessageProtocolId)
        observedSourceItemIds = sourceItemIds
        settleIfObserved()
    }

    fun acknowledge(requestId: Long) {
        val phase = _state.value.phase as? OlderHistoryPhase.Ready ?: return
        if (phase.settlement.requestId != requestId) return
        _state.value = _state.value.copy(phase = OlderHistoryPhase.Idle)
    }

    private fun settleIfObserved() {
        val current = active ?: return
        val expected = current.expectedRawMessageIds ?: return
        if (!observedProtocolIds.containsAll(expected)) return
        active = null
        beforeMessageId = current.nextBeforeMessageId
        revision += 1
        val settlement = OlderHistorySettlement(current.request.id, revision, observedSourceItemIds - sourceItemIdsAtRequest)
        _state.value = OlderHistoryState(
            hasMore = current.nextHasMore == true && beforeMessageId != null,
            phase = OlderHistoryPhase.Ready(settlement),
        )
        log("settled requestId=${current.request.id} items=${traceIds(settlement.sourceItemIds)}")
    }
}
