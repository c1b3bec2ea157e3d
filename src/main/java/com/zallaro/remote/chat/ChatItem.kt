/*
 * Models every entry a chat screen can show as one sealed set of immutable data classes under
 * ChatItem. Each variant carries an id, and the base class supplies timestamps and protocol links
 * that default to an empty string or null. Variants that track those values override them through
 * constructor parameters. Most variants default updatedAt to their own createdAt, and WorkGroup
 * derives its values from the items it nests. Because the class is sealed, a `when` over ChatItem
 * can be exhaustive.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.PermissionOption

sealed class ChatItem {
    abstract val id: String

    /**
     * Variants with no createdAt parameter, such as PermissionRequest and WorkGroup's empty case,
     * report an empty string here.
     */
    open val createdAt: String get() = ""

    open val updatedAt: String get() = createdAt

    open val sourceProtocolMessageId: String? get() = null

    /**
     * Only ToolStatus, ThinkingMessage, ImageMessage, FileMessage and WorkGroup override this; all
     * other variants return null.
     */
    open val workStartedAt: String? get() = null

    /**
     * The updatedAt default reads the createdAt parameter declared before it, so TextMessage(id,
     * true, "hi", createdAt = "t1") gets updatedAt "t1".
     */
    data class TextMessage(
        override val id: String,
        val isUser: Boolean,
        val content: String,
        override val createdAt: String = "",
        override val updatedAt: String = createdAt,
        val sendState: SendState = SendState.SENT,
        override val sourceProtocolMessageId: String? = null,
    ) : ChatItem()

    /**
     * Besides its single sourceProtocolMessageId, the item can record a set of further protocol
     * message ids, empty by default.
     */
    data class ToolStatus(
        override val id: String,
        val callId: String,
        val toolName: String,
        val category: ToolCategory,
        val status: ToolStatusType,
        val primaryParameter: String?,
        val detailLines: List<String>,
        val detailSections: List<ToolDetailSectionUi> = emptyList(),
        override val createdAt: String = "",
        override val updatedAt: String = createdAt,
        override val workStartedAt: String? = null,
        override val sourceProtocolMessageId: String? = null,
        val relatedProtocolMessageIds: Set<String> = emptySet(),
    ) : ChatItem()

    data class Activity(
        override val id: String,
        val label: String,
        val content: String? = null,
        override val createdAt: String = "",
    ) : ChatItem()

    /**
     * The id defaults to the fixed string "subtasks", so any two instances built without an
     * explicit id share the same id.
     */
    data class SubtaskProgress(
        override val id: String = "subtasks",
        val modelLabel: String? = null,
        val tasks: List<SubtaskTask>,
        override val createdAt: String = "",
        override val updatedAt: String = createdAt,
    ) : ChatItem()

    /**
     * This variant overrides no timestamp, so both createdAt and updatedAt come from the base
     * class as empty strings.
     */
    data class PermissionRequest(
        override val id: String,
        val requestId: String,
        val toolName: String,
        val toolInput: String?,
        val reason: String?,
        val options: List<PermissionOption>,
    ) : ChatItem()

    data class ThinkingMessage(
        override val id: String,
        val content: String,
        val durationMs: Long? = null,
        override val createdAt: String = "",
        override val updatedAt: String = createdAt,
        override val workStartedAt: String? = null,
        override val sourceProtocolMessageId: String? = null,
    ) : ChatItem()

    /**
     * Unlike FileMessage, size is nullable here, and the optional display width and height are
     * held alongside it.
     */
    data class ImageMessage(
        override val id: String,
        val sessionId: String,
        val fileId: String,
        val mediaType: String,
        val size: Long? = null,
        val isUser: Boolean,
        val companionToolUseId: String? = null,
        val companionPresentation: String? = null,
        val version: String? = null,
        val displayWidth: Int? = null,
        val displayHeight: Int? = null,
        override val createdAt: String = "",
        override val updatedAt: String = createdAt,
        override val workStartedAt: String? = null,
        override val sourceProtocolMessageId: String? = null,
    ) : ChatItem()

    data class FileMessage(
        override val id: String,
        val sessionId: String,
        val fileId: String,
        val name: String,
        val mediaType: String,
        val size: Long,
        val isUser: Boolean,
        val companionToolUseId: String? = null,
        val companionPresentation: String? = null,
        val version: String? = null,
        override val createdAt: String = "",
        override val updatedAt: String = createdAt,
        override val workStartedAt: String? = null,
        override val sourceProtocolMessageId: String? = null,
    ) : ChatItem()

    /**
     * The defaults read the nested items. With items [A(createdAt "t1"), B(updatedAt "t3")],
     * createdAt is "t1" and updatedAt is "t3". workStartedAt is the first non-null value found in
     * list order. An empty list gives "", "" and null. Kotlin's copy(items = ...) passes the
     * current timestamps, so these values are not recomputed.
     */
    data class WorkGroup(
        override val id: String,
        val items: List<ChatItem>,
        override val createdAt: String = items.firstOrNull()?.createdAt ?: "",
        override val updatedAt: String = items.lastOrNull()?.updatedAt ?: "",
        override val workStartedAt: String? = items.firstNotNullOfOrNull { it.workStartedAt },
    ) : ChatItem()

    data class ErrorMessage(
        override val id: String,
        val message: String,
        override val createdAt: String = "",
        override val sourceProtocolMessageId: String? = null,
    ) : ChatItem()

    data class TodoList(
        override val id: String,
        val todos: List<TodoUi>,
        override val createdAt: String = "",
    ) : ChatItem()

    data class ContextReference(
        override val id: String,
        val source: String,
        val text: String,
        val selectedText: String? = null,
        val comment: String? = null,
        override val createdAt: String = "",
        override val sourceProtocolMessageId: String? = null,
    ) : ChatItem()

    data class Mark(
        override val id: String,
        val number: Int,
        val locator: String,
        val selector: String,
        val url: String,
        val textLabel: String? = null,
        val notes: List<String> = emptyList(),
        override val createdAt: String = "",
        override val sourceProtocolMessageId: String? = null,
    ) : ChatItem()

    data class Notification(
        override val id: String,
        val label: String,
        val state: NotifState,
        override val createdAt: String = "",
        override val sourceProtocolMessageId: String? = null,
    ) : ChatItem()

    /**
     * Phase counts are nullable, so a progress display must handle either count being unknown. The
     * status is a free-form string rather than an enum.
     */
    data class WorkflowProgress(
        override val id: String,
        val workflowRunId: String,
        val title: String,
        val status: String,
        val currentPhase: String?,
        val completedPhases: Int?,
        val totalPhases: Int?,
        val agents: List<WorkflowAgentUi>,
        val completedAt: String? = null,
        val errorMessage: String? = null,
        override val createdAt: String = "",
        override val updatedAt: String = createdAt,
    ) : ChatItem()
}
