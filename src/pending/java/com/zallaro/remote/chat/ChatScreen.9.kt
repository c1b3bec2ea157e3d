package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.rcp.RcpTurnOutput

// Finds the to-do list carried by an item; work groups are searched from their newest entry.
private fun todoProjection(item: ChatItem): TodoProjection? =
    when (item) {
        is ChatItem.TodoList -> item.todos.takeIf { it.isNotEmpty() }?.let { TodoProjection(item.id, it) }
        is ChatItem.ToolStatus -> item.detailSections
            .asSequence()
            .flatMap { section -> section.todos.asSequence() }
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.let { TodoProjection(item.id, it) }
        is ChatItem.WorkGroup -> item.items
            .asReversed()
            .firstNotNullOfOrNull { nestedItem -> todoProjection(nestedItem) }
        else -> null
    }

// Drops the item the to-do projection was taken from; work groups left empty are dropped too.
internal fun hideTodoProjectionItem(item: ChatItem, sourceItemId: String?): ChatItem? =
    when {
        // A null id means no projection was taken, so every item passes through unchanged.
        sourceItemId == null -> item
        // Both the id and a to-do payload must match, so an item that reuses the id but carries no
        // to-dos stays visible.
        item.id == sourceItemId && isTodoTimelineItem(item) -> null
        item is ChatItem.WorkGroup -> {
            val nested = item.items.mapNotNull { hideTodoProjectionItem(it, sourceItemId) }
            // A work group whose only content was the projected item is dropped rather than shown
            // empty.
            if (nested.isEmpty()) null else item.copy(items = nested)
        }
        else -> item
    }

internal fun isTodoTimelineItem(item: ChatItem): Boolean =
    when (item) {
        is ChatItem.TodoList -> true
        is ChatItem.ToolStatus -> item.detailSections.any { it.todos.isNotEmpty() }
        is ChatItem.WorkGroup -> item.items.any { isTodoTimelineItem(it) }
        else -> false
    }

/**
 * Reading value through a helper is still recorded by the calling snapshot scope, so a composable
 * that calls it recomposes when the state changes.
 */
private fun readChatItems(state: State<List<ChatItem>>) = state.value

private fun readChatFlag(state: State<Boolean>) = state.value

private fun readActiveTurnClock(state: State<ActiveTurnClock?>) = state.value

private fun readConnectionState(state: State<ConnectionState>) = state.value

private fun readRouteAvailability(state: State<ChatRouteAvailability>) = state.value

private fun readChatString(state: State<String>) = state.value

private fun readChatFlag2(state: State<Boolean>) = state.value

private fun readChatSettings(state: State<ChatSettingsUiState>) = state.value

private fun readRecoveryDraft(state: State<ComposerDraftRecovery?>) = state.value

private fun readQueuedSendEdit(state: State<QueuedSendEdit?>) = state.value

private fun readChatFlag3(state: State<Boolean>) = state.value

private fun readPermissionRequests(state: State<List<ChatItem.PermissionRequest>>) = state.value

private fun readAskRequests(state: State<List<RcpEvent.AskRequested>>) = state.value

private fun readStringSet(state: State<Set<String>>) = state.value

private fun readStringSet2(state: State<Set<String>>) = state.value

private fun readChatFlag4(state: State<Boolean>) = state.value

private fun readLongValue(state: State<Long>) = state.value

private fun readHistoryAuthority(state: State<RemoteHistoryAuthority>) = state.value

private fun readChatString2(state: State<String>) = state.value

private fun readChatFlag5(state: State<Boolean>) = state.value

private fun readOlderHistory(state: State<OlderHistoryState?>) = state.value

private fun readChatString3(state: State<String>) = state.value

private fun readTurnOutput(state: State<RcpTurnOutput>) = state.value

private fun readChatFlag6(state: State<Boolean>) = state.value

private fun readPendingSends(state: State<List<PendingSend>>) = state.value

private fun readChatFlag7(state: State<Boolean>) = state.value

/**
 * Passing null clears the stored output.
 */
private fun writeTurnOutput(state: MutableState<RcpTurnOutput?>, output: RcpTurnOutput?) {
    state.value = output
}

private fun writeChatString(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setRecoveryNoticePhase(state: MutableState<ChatRecoveryNoticePhase>, value: ChatRecoveryNoticePhase) {
    state.value = value
}

private fun setRecoveryNoticeTime(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun readChatSettingsState(state: State<ChatSettingsUiState>) = state.value

private fun readSettingsConnection(state: State<ConnectionState>) = state.value

private fun readSettingsString(state: State<String>) = state.value

private fun writeSettingsString(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Once enabled, the connection is kept even in offline read-only mode. With previouslyEnabled
 * false and offlineReadOnly true, the result is false; any other pair gives true.
 */
internal fun retainChatLiveConnection(
    previouslyEnabled: Boolean,
    offlineReadOnly: Boolean
): Boolean = previouslyEnabled || !offlineReadOnly
