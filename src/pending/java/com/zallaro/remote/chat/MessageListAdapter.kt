package com.zallaro.remote.chat

import androidx.recyclerview.widget.RecyclerView

internal const val OLDER_HISTORY_LOG_TAG: String = "DimRemotePaging"

internal const val TIMELINE_FLUSH_WINDOW_MS: Long = 100L

/**
 * Plain-text cells that fit these bounds use the compact cell.
 * Anything that is long, has many lines, or carries attachments
 * keeps the rich path.
 */
private const val COMPACT_TEXT_MAX_CHARS: Int = 240
private const val COMPACT_TEXT_MAX_LINES: Int = 3

/**
 * Maps each [MessageListRow] subtype to one of the reusable cell
 * skeletons. Plain-text rows that fit [COMPACT_TEXT_MAX_CHARS] /
 * [COMPACT_TEXT_MAX_LINES] resolve to [MessageRowViewType.COMPACT];
 * other messages fall back to the rich path.
 */
public fun messageRowViewType(row: MessageListRow): MessageRowViewType =
    when (row) {
        is MessageListRow.Message -> when {
            // Images are checked before attachments, so a row with both gets IMAGE.
            !row.images.isNullOrEmpty() -> MessageRowViewType.IMAGE
            row.item is ChatItem.ImageMessage -> MessageRowViewType.IMAGE
            !row.attachments.isNullOrEmpty() -> MessageRowViewType.RICH
            // Compact needs at most 240 chars and at most 3 lines: 2 newlines (3 lines) qualifies,
            // 3 newlines (4 lines) goes rich.
            row.item is ChatItem.TextMessage &&
                row.item.content.length <= COMPACT_TEXT_MAX_CHARS &&
                row.item.content.count { it == '\n' } < COMPACT_TEXT_MAX_LINES -> MessageRowViewType.COMPACT
            else -> MessageRowViewType.RICH
        }
        is MessageListRow.WorkDetail -> when (val item = row.item) {
            is ChatItem.ImageMessage -> MessageRowViewType.IMAGE
            is ChatItem.FileMessage -> MessageRowViewType.RICH
            else -> MessageRowViewType.COMPACT
        }
        is MessageListRow.WorkHeader,
        is MessageListRow.LoadEarlierWork -> MessageRowViewType.COMPACT
        is MessageListRow.TurnOutput -> MessageRowViewType.RICH
        // Typing is a single object, so it is matched by value, not by `is`.
        MessageListRow.Typing,
        is MessageListRow.Separator,
        is MessageListRow.Error,
        is MessageListRow.Processing -> MessageRowViewType.CHROME
    }

public fun messageListDiffStats(
    previous: List<MessageListRow>,
    next: List<MessageListRow>,
): MessageListDiffStats {
    val previousById = previous.associateBy { it.stableId }
    val nextById = next.associateBy { it.stableId }
    // associateBy keeps the last row for a repeated id, so a size mismatch means there are
    // duplicates.
    require(previousById.size == previous.size) { "Previous row ids must be unique" }
    require(nextById.size == next.size) { "Next row ids must be unique" }

    val stableIds = previousById.keys intersect nextById.keys
    // In order: ids only in next, ids only in previous, and shared ids whose contents differ.
    return MessageListDiffStats(
        nextById.keys - previousById.keys,
        previousById.keys - nextById.keys,
        stableIds.filterTo(mutableSetOf()) { stableId ->
            val before = checkNotNull(previousById[stableId])
            val after = checkNotNull(nextById[stableId])
            !messageListRowContentsSame(before, after)
        },
    )
}

public fun messageListRowContentsSame(
    oldItem: MessageListRow,
    newItem: MessageListRow,
): Boolean {
    // Changes to any other WorkHeader field never mark the row as changed in diff stats.
    if (oldItem is MessageListRow.WorkHeader && newItem is MessageListRow.WorkHeader) {
        // WorkHeader rows compare only summary, running state, spacing and expansion.
        return oldItem.summary == newItem.summary &&
            oldItem.running == newItem.running &&
            oldItem.topSpacing == newItem.topSpacing &&
            oldItem.expanded == newItem.expanded
    }
    return oldItem == newItem
}

private fun sourceItemIds(rows: List<MessageListRow>): Set<String> =
    rows.asSequence()
        .flatMapTo(mutableSetOf()) { it.sourceItemIdsForLookup().asSequence() }

/**
 * Skips rows without source items, such as separators or typing, and returns null when no row has
 * any.
 */
private fun firstContentId(rows: List<MessageListRow>): String? =
    traceId(rows.firstOrNull { it.sourceItemIdsForLookup().isNotEmpty() }?.stableId)

private fun lastContentId(rows: List<MessageListRow>): String? =
    traceId(rows.lastOrNull { it.sourceItemIdsForLookup().isNotEmpty() }?.stableId)

/**
 * Keeps only the last 64 chars so trace lines stay bounded.
 */
private fun traceId(value: String?): String? =
    value?.takeLast(64)

private fun traceScrollState(value: Int): String =
    when (value) {
        RecyclerView.SCROLL_STATE_IDLE -> "idle"
        RecyclerView.SCROLL_STATE_DRAGGING -> "dragging"
        RecyclerView.SCROLL_STATE_SETTLING -> "settling"
        else -> "unknown($value)"
    }

/**
 * Traces at most three ids, each cut to its last 48 chars.
 */
private fun traceSample(values: Iterable<String>): String =
    values.take(3).joinToString(prefix = "[", postfix = "]") { it.takeLast(48) }

/**
 * Returns true iff [this] row carries a [ChatItem] whose id
 * matches [sourceItemId]: a message or WorkHeader listing it among
 * its source items, or a WorkDetail for that item.
 */
public fun MessageListRow.containsSourceItem(sourceItemId: String): Boolean =
    when (this) {
        is MessageListRow.Message -> sourceItemId in sourceItemIds
        is MessageListRow.WorkHeader -> sourceItemId in sourceItemIds
        is MessageListRow.WorkDetail -> item.id == sourceItemId
        is MessageListRow.TurnOutput -> false
        is MessageListRow.Separator,
        is MessageListRow.Processing,
        is MessageListRow.Error,
        is MessageListRow.LoadEarlierWork,
        MessageListRow.Typing -> false
    }

/**
 * Must return the same ids per subtype that containsSourceItem matches, or lookups and anchors
 * disagree.
 */
private fun MessageListRow.sourceItemIdsForLookup(): List<String> =
    when (this) {
        is MessageListRow.Message -> sourceItemIds
        is MessageListRow.WorkHeader -> sourceItemIds
        is MessageListRow.WorkDetail -> listOf(item.id)
        is MessageListRow.TurnOutput -> emptyList()
        is MessageListRow.Separator,
        is MessageListRow.Processing,
        is MessageListRow.Error,
        is MessageListRow.LoadEarlierWork,
        MessageListRow.Typing -> emptyList()
    }

/**
 * The source item that identifies a row: the last source item id of a message/header,
 * or the detail item's own id. Null when the row has no source item.
 */
internal fun MessageListRow.anchorSourceItemId(): String? =
    (this as? MessageListRow.WorkDetail)?.item?.id ?: sourceItemIdsForLookup().lastOrNull()

/**
 * How far the item's bottom lies below the viewport bottom; never negative.
 */
public fun bottomCorrectionDelta(itemBottomPx: Int, viewportBottomPx: Int): Int =
    (itemBottomPx - viewportBottomPx).coerceAtLeast(0)

/**
 * Offset that re-pins the item's bottom to the viewport bottom while following the end,
 * or null when not following the bottom.
 */
public fun bottomInsetRepinDelta(
    itemBottomPx: Int,
    viewportBottomPx: Int,
    followingBottom: Boolean,
): Int? = if (followingBottom) itemBottomPx - viewportBottomPx else null

/** 64-bit FNV-1a hash of the UTF-8 bytes of [value]. */
public fun stableLongId(value: String): Long {
    // Standard 64-bit FNV offset basis, written as a signed Long.
    var hash = -3750763034362895579L
    for (byte in value.encodeToByteArray()) {
        // The mask stops non-ASCII UTF-8 bytes, which are negative, from being sign-extended; each
        // byte adds only 0..255.
        hash = hash xor (byte.toLong() and 0xffL)
        // Long multiplication wraps modulo 2^64, which is what FNV expects.
        hash *= 1099511628211L
    }
    return hash
}
