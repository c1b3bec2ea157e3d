/*
 * Collects each cached message snapshot for one session, builds chat items on the Default
 * dispatcher and pushes the results into the shared ChatViewModel state. For each snapshot the
 * steps run in a fixed order: pending sends are reconciled, room items are published, the observed
 * id sets and generation are updated, and the older-history pager is told. Last, a terminal
 * settlement is tried, and a send flush starts only if that fails.
 */
package com.zallaro.remote.chat

import android.util.Log
import com.zallaro.remote.data.remoteMessageProtocolId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

internal class MessageObserver(
    private val viewModel: ChatViewModel,
    private val cacheSessionId: String,
) {
    suspend fun observe() {
        // collectLatest cancels work on a snapshot still suspended in withContext once a newer one
        // is emitted.
        viewModel.repository.messages(cacheSessionId).collectLatest { messages ->
            // The items are built on Default; only the finished list is published.
            val roomItems = withContext(Dispatchers.Default) { messages.toChatItems() }
            // Pending sends are reconciled against the same roomItems list that is published
            // below.
            viewModel.updatePending { pendingSends ->
                reconcilePendingWithRoom(pendingSends, roomItems)
            }
            // The first snapshot always renders, even an empty one.
            if (roomItems.isNotEmpty() || viewModel._roomItems.value.isEmpty()) viewModel._roomItems.value = roomItems
            // Publish the exact sets used by roomItems (and pair them with the observation generation).
            viewModel.observedRoomMessageIds = messages.mapTo(linkedSetOf()) { it.messageId }
            viewModel.observedRoomSourceItemIds = roomItems.mapTo(linkedSetOf()) { it.id }
            viewModel.observedRoomProtocolMessageIds = messages.mapTo(linkedSetOf()) { remoteMessageProtocolId(it.messageId) }
            viewModel.roomObservationGeneration += 1
            viewModel._historyObservationPending.value = false
            val phaseBefore = viewModel.olderHistoryPager.state.value.phase
            // The pager gets the sets assigned just above, so it sees this snapshot's ids.
            viewModel.olderHistoryPager.roomObserved(
                viewModel.observedRoomMessageIds,
                viewModel.observedRoomSourceItemIds,
            )
            val phaseAfter = viewModel.olderHistoryPager.state.value.phase
            // Logs only a Loading-to-Ready change caused by this roomObserved call.
            if (phaseBefore is OlderHistoryPhase.Loading && phaseAfter is OlderHistoryPhase.Ready) {
                Log.d("DimRemotePaging", "room settled requestId=${phaseAfter.settlement.requestId}")
            }
            if (!viewModel.tryCommitTerminalSettlement()) viewModel.startSendFlush()
        }
    }
}
