/*
 * Turns a snapshot of chat items into list rows, folding consecutive thinking, tool and activity
 * items into work groups whose identity comes from WorkGroupIdentityResolver. The projector keeps
 * expansion state across snapshots: which groups are open, which of their items are revealed, and
 * which single details are open. project must run before the toggle and load methods, since they
 * look up groups and items in maps that project refreshes and they fail on unknown ids. Each
 * project call reconciles stored expansion with the new runs, then hands everything to
 * buildMessageListRows.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpTurnOutput

class MessageTimelineProjector(
    private val identityResolver: WorkGroupIdentityResolver = WorkGroupIdentityResolver()
) {
    /**
     * Both maps are rebuilt from scratch on every project call and reflect only the latest
     * snapshot.
     */
    private val currentSourcesByGroup = mutableMapOf<String, List<String>>()
    private val currentWorkItemsBySourceId = mutableMapOf<String, ChatItem>()
    /**
     * A group is expanded exactly when it has an entry here; collapsing removes the entry.
     */
    private val expansionByGroup = mutableMapOf<String, WorkExpansionState>()
    private val expandedDetailSourceIds = mutableSetOf<String>()

    fun toggleWork(groupId: String) {
        val known = currentSourcesByGroup[groupId] ?: error("Unknown work group: $groupId")
        // remove doubles as the toggle: a non-null result means the group was open and is now
        // closed.
        if (expansionByGroup.remove(groupId) == null) {
            // Expanding reveals the latest 40 work items.
            expansionByGroup[groupId] = WorkExpansionState(
                knownSourceIds = known,
                revealedSourceIds = LinkedHashSet(known.takeLast(40))
            )
        }
    }

    fun toggleWorkDetail(sourceId: String) {
        val output = currentWorkItemsBySourceId[sourceId] ?: error("Unknown work detail source: $sourceId")
        require(
            output is ChatItem.ThinkingMessage ||
                output is ChatItem.ToolStatus &&
                (output.detailLines.isNotEmpty() ||
                    output.detailSections.any(ToolDetailSectionUi::hasRenderableDetails))
        ) { "Work detail does not support disclosure: $sourceId" }
        // Same toggle idiom: remove returns false when the id was absent, so it is added instead.
        if (!expandedDetailSourceIds.remove(sourceId)) expandedDetailSourceIds.add(sourceId)
    }

    fun loadEarlierWork(groupId: String) {
        val known = currentSourcesByGroup[groupId] ?: error("Unknown work group: $groupId")
        val expansion = expansionByGroup[groupId] ?: error("Work group is not expanded: $groupId")
        // visibleStart is the first revealed item. A value of 0 means nothing earlier is hidden
        // and -1 means nothing is revealed, and both fail the check. Example: with 100 known items
        // and the last 40 revealed, visibleStart is 60, so items 20 to 59 are revealed next.
        val visibleStart = known.indexOfFirst { it in expansion.revealedSourceIds }
        require(visibleStart > 0) { "Work group has no earlier hidden details: $groupId" }
        known.subList(
            (visibleStart - 40).coerceAtLeast(0),
            visibleStart
        ).forEach(expansion.revealedSourceIds::add)
    }

    fun project(
        items: List<ChatItem>,
        showTyping: Boolean,
        showProcessing: Boolean = false,
        activeTurnClock: ActiveTurnClock? = null,
        olderHistoryError: String?,
        fileSessionId: String? = null,
        turnOutput: RcpTurnOutput? = null,
        fileHistoryActionPending: Boolean = false
    ): List<MessageListRow> {
        // Ids must be unique and non-blank because they key expansion state and detail toggles
        // across snapshots.
        require(items.map(ChatItem::id).distinct().size == items.size) {
            "Chat item ids must be unique in one timeline snapshot"
        }
        require(items.all { it.id.isNotBlank() }) { "Chat item identity must not be blank" }
        val displayItems = timelineDisplayItems(items)
        val rawRuns = collectWorkRuns(displayItems)
        val resolvedRuns = identityResolver.resolve(rawRuns)
        // Keys are the display index of each run's first item; buildMessageListRows uses a hit
        // there to emit the whole group and skip its items.
        val itemToResolvedRun = mutableMapOf<Int, ResolvedWorkRun>()
        var itemIndex = 0
        var runIndex = 0
        while (itemIndex < displayItems.size) {
            if (!displayItems[itemIndex].isWorkItem) {
                itemIndex += 1
                continue
            }
            // Runs are matched to resolved runs only by order, so the resolver must return one run
            // per raw run in the same order; the check below catches a count mismatch.
            itemToResolvedRun[itemIndex] = resolvedRuns[runIndex]
            runIndex += 1
            while (itemIndex < displayItems.size && displayItems[itemIndex].isWorkItem) itemIndex += 1
        }
        require(runIndex == resolvedRuns.size) { "Work run projection mismatch" }
        reconcileExpansion(resolvedRuns)
        return buildMessageListRows(
            items = displayItems,
            itemToResolvedRun = itemToResolvedRun,
            expansionByGroup = expansionByGroup,
            expandedDetailSourceIds = expandedDetailSourceIds,
            showTyping = showTyping,
            showProcessing = showProcessing,
            activeTurnClock = activeTurnClock,
            olderHistoryError = olderHistoryError,
            fileSessionId = fileSessionId,
            turnOutput = turnOutput,
            fileHistoryActionPending = fileHistoryActionPending
        )
    }

    // Merges expansion state of merged groups and keeps revealed items in sync with the current runs.
    private fun reconcileExpansion(resolvedRuns: List<ResolvedWorkRun>) {
        // A resolved run that absorbed other groups inherits their combined expansion, so a group
        // that was open stays open after a merge.
        resolvedRuns.filter { it.mergedGroupIds.isNotEmpty() }.forEach { run ->
            val sources = listOf(run.groupId) + run.mergedGroupIds
            val states = sources.mapNotNull(expansionByGroup::remove)
            if (states.isNotEmpty()) {
                expansionByGroup[run.groupId] = WorkExpansionState(
                    knownSourceIds = states.flatMap { it.knownSourceIds }.distinct(),
                    revealedSourceIds = LinkedHashSet(states.flatMap { it.revealedSourceIds })
                )
            }
        }
        currentSourcesByGroup.clear()
        currentWorkItemsBySourceId.clear()
        resolvedRuns.forEach { run ->
            val sources = run.items.map(ChatItem::id)
            currentSourcesByGroup[run.groupId] = sources
            run.items.forEach { currentWorkItemsBySourceId[it.id] = it }
            val expansion = expansionByGroup[run.groupId] ?: return@forEach
            // The boundary is the earliest current item that was revealed before. Items from there
            // on that were never known are new arrivals and get revealed too, so an open group
            // follows its growth.
            val previousSources = expansion.revealedSourceIds.toSet()
            val previousBoundary = sources.indexOfFirst(previousSources::contains)
            expansion.revealedSourceIds.retainAll(sources.toSet())
            if (previousBoundary >= 0) {
                sources.drop(previousBoundary)
                    .filterNot(expansion.knownSourceIds::contains)
                    .forEach(expansion.revealedSourceIds::add)
            } else {
                // None of the old revealed items survive, so the group falls back to its latest
                // 40.
                expansion.revealedSourceIds.addAll(sources.takeLast(40))
            }
            // Known ids are updated last so the filter above compares against the previous
            // snapshot.
            expansion.knownSourceIds = sources
        }
        // Expansion and detail state for groups or items absent from this snapshot is discarded.
        expansionByGroup.keys.retainAll(currentSourcesByGroup.keys)
        expandedDetailSourceIds.retainAll(currentWorkItemsBySourceId.keys)
    }

    /**
     * Splits items into maximal stretches of consecutive work items; each run is a subList view of
     * items, not a copy.
     */
    private fun collectWorkRuns(items: List<ChatItem>): List<List<ChatItem>> {
        val runs = mutableListOf<List<ChatItem>>()
        var index = 0
        while (index < items.size) {
            if (!items[index].isWorkItem) {
                index += 1
                continue
            }
            val start = index
            while (index < items.size && items[index].isWorkItem) index += 1
            runs.add(items.subList(start, index))
        }
        return runs
    }
}

/** Thinking, tool calls and activities fold into work groups; everything else is its own row. */
internal val ChatItem.isWorkItem: Boolean
    get() = this is ChatItem.ThinkingMessage || this is ChatItem.ToolStatus || this is ChatItem.Activity

/** A section shows something when it has a non-blank line or a todo. */
internal fun ToolDetailSectionUi.hasRenderableDetails(): Boolean =
    lines.any(String::isNotBlank) || todos.isNotEmpty()

/** Work groups are opened into their items; permission requests show in their sheet, not the list. */
internal fun timelineDisplayItems(items: List<ChatItem>): List<ChatItem> =
    items.flatMap { item ->
        when (item) {
            is ChatItem.WorkGroup -> item.items
            is ChatItem.PermissionRequest -> emptyList()
            else -> listOf(item)
        }
    }

/**
 * Content kind feeds only spacingFor: adjacent rows of the same kind get COMPACT spacing.
 */
private fun ChatItem.rowContentKind(): MessageRowContentKind = when {
    isWorkItem -> MessageRowContentKind.WORK
    this is ChatItem.TextMessage || this is ChatItem.Mark || this is ChatItem.ContextReference -> MessageRowContentKind.TEXT
    this is ChatItem.ImageMessage -> MessageRowContentKind.IMAGE
    this is ChatItem.FileMessage -> MessageRowContentKind.FILE
    else -> MessageRowContentKind.STATUS
}

/**
 * Marks and context references count as user rows and kinds not listed count as non-user; a switch
 * between the two sides gets SECTION spacing.
 */
private fun ChatItem.isUserRow(): Boolean = when (this) {
    is ChatItem.TextMessage -> isUser
    is ChatItem.ImageMessage -> isUser
    is ChatItem.FileMessage -> isUser
    is ChatItem.Mark, is ChatItem.ContextReference -> true
    else -> false
}

/**
 * Rows for one snapshot: an older-history error on top, then messages and work groups in order
 * (a collapsed group is its header; an expanded one adds its revealed details, behind a "load
 * earlier" row when some stay hidden), the turn output after its anchor message, and the
 * processing and typing rows at the end.
 */
internal fun buildMessageListRows(
    items: List<ChatItem>,
    itemToResolvedRun: Map<Int, ResolvedWorkRun>,
    expansionByGroup: Map<String, WorkExpansionState>,
    expandedDetailSourceIds: Set<String>,
    showTyping: Boolean,
    showProcessing: Boolean,
    activeTurnClock: ActiveTurnClock?,
    olderHistoryError: String?,
    fileSessionId: String?,
    turnOutput: RcpTurnOutput?,
    fileHistoryActionPending: Boolean,
): List<MessageListRow> = buildList {
    olderHistoryError?.let { add(MessageListRow.Error(it)) }
    // The output row exists only with a file session id, which is why checkNotNull cannot fail
    // here.
    val outputRow = turnOutput?.takeIf { fileSessionId != null }
        ?.let { MessageListRow.TurnOutput(checkNotNull(fileSessionId), it, fileHistoryActionPending) }
    var outputPlaced = false
    var previous: ChatItem? = null
    fun spacingFor(item: ChatItem): MessageRowTopSpacing {
        // The first row of the list always gets SECTION spacing.
        val before = previous ?: return MessageRowTopSpacing.SECTION
        return when {
            before.isUserRow() != item.isUserRow() -> MessageRowTopSpacing.SECTION
            before.rowContentKind() == item.rowContentKind() -> MessageRowTopSpacing.COMPACT
            else -> MessageRowTopSpacing.RELATED
        }
    }
    var index = 0
    while (index < items.size) {
        val run = itemToResolvedRun[index]
        if (run != null) {
            val expansion = expansionByGroup[run.groupId]
            // A collapsed group counts every item as hidden; an open one counts the items outside
            // its revealed set.
            val hidden = expansion?.let { state -> run.items.count { it.id !in state.revealedSourceIds } } ?: run.items.size
            add(
                MessageListRow.WorkHeader(
                    groupId = run.groupId,
                    summary = "${run.items.size} 项工作",
                    running = run.items.any { it is ChatItem.ToolStatus && it.status == ToolStatusType.STARTED },
                    sourceItemIds = run.items.map(ChatItem::id),
                    topSpacing = spacingFor(run.items.first()),
                    expanded = expansion != null,
                    hiddenDetailCount = hidden,
                    sourceProtocolMessageIds = run.items.mapNotNullTo(linkedSetOf()) { it.sourceProtocolMessageId },
                ),
            )
            if (expansion != null) {
                // The load-earlier row comes before the revealed details, and only while some stay
                // hidden.
                if (hidden > 0) add(MessageListRow.LoadEarlierWork(run.groupId, hidden))
                run.items.filter { it.id in expansion.revealedSourceIds }.forEach { item ->
                    add(MessageListRow.WorkDetail(run.groupId, item, expanded = item.id in expandedDetailSourceIds))
                }
            }
            // A group's last item becomes previous, both for the next row's spacing and for
            // matching the output anchor.
            previous = run.items.last()
            // Advancing by run.items.size assumes each resolved run holds as many items as the raw
            // run that starts at this index.
            index += run.items.size
        } else {
            val item = items[index]
            add(
                MessageListRow.Message(
                    item = item,
                    sourceItemIds = listOf(item.id),
                    topSpacing = spacingFor(item),
                    stableId = "message:${item.id}",
                    sourceProtocolMessageIds = setOfNotNull(item.sourceProtocolMessageId),
                ),
            )
            previous = item
            index += 1
        }
        // The output row is placed once, right after the first row whose last item carries the
        // anchor protocol id.
        if (outputRow != null && !outputPlaced && previous?.sourceProtocolMessageId == outputRow.output.renderAfterMessageId) {
            add(outputRow)
            outputPlaced = true
        }
    }
    // Without a matching anchor the output still appears, at the end, before the processing and
    // typing rows.
    if (outputRow != null && !outputPlaced) add(outputRow)
    if (showProcessing) add(MessageListRow.Processing(activeTurnClock))
    if (showTyping) add(MessageListRow.Typing)
}
