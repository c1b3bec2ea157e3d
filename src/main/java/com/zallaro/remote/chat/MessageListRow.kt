package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpTurnOutput

// A row of the message list: a chat message, a collapsible work group (header, details and a
// "load earlier" row), a separator, turn output, or one of the processing, error and typing rows.
sealed interface MessageListRow {
    /** Identity key of the row. */
    val stableId: String

    /**
     * Unlike the other row kinds, stableId has no default here, so the caller must supply it.
     */
    data class Message(
        val item: ChatItem,
        /** Ids of the chat items this row was built from. */
        val sourceItemIds: List<String>,
        val topSpacing: MessageRowTopSpacing,
        val attachments: List<ChatItem.FileMessage>? = null,
        val images: List<ChatItem.ImageMessage>? = null,
        override val stableId: String,
        val sourceProtocolMessageIds: Set<String> = emptySet(),
    ) : MessageListRow

    /**
     * The default key depends only on groupId, so expanding or collapsing the group keeps the same
     * key.
     */
    data class WorkHeader(
        val groupId: String,
        val summary: String,
        val running: Boolean,
        val sourceItemIds: List<String>,
        val topSpacing: MessageRowTopSpacing,
        val expanded: Boolean,
        val hiddenDetailCount: Int,
        val sourceProtocolMessageIds: Set<String> = emptySet(),
        override val stableId: String = "work-header:$groupId",
    ) : MessageListRow

    /**
     * The key combines the group and item ids, e.g. "work-detail:g1:i7", so one item in two groups
     * gets two keys.
     */
    data class WorkDetail(
        val groupId: String,
        val item: ChatItem,
        val expanded: Boolean = false,
        override val stableId: String = "work-detail:$groupId:${item.id}",
    ) : MessageListRow

    data class LoadEarlierWork(
        val groupId: String,
        val hiddenDetailCount: Int,
        override val stableId: String = "work-load-earlier:$groupId",
    ) : MessageListRow

    data class Separator(val label: String, override val stableId: String) : MessageListRow

    /**
     * Keyed by run id alone, not by sessionId.
     */
    data class TurnOutput(
        val sessionId: String,
        val output: RcpTurnOutput,
        val actionPending: Boolean,
        override val stableId: String = "turn-output:${output.runId}",
    ) : MessageListRow

    /** Processing indicator row, optionally with the clock of the active turn. */
    data class Processing(
        val clock: ActiveTurnClock?,
        override val stableId: String = "chrome:processing",
    ) : MessageListRow

    /**
     * The key is fixed, as for Processing and Typing, so two Error rows in one list would share a
     * key.
     */
    data class Error(
        val message: String,
        override val stableId: String = "chrome:retry",
    ) : MessageListRow

    /** Typing indicator row. */
    data object Typing : MessageListRow {
        override val stableId: String = "chrome:typing"
    }
}
