/*
 * Keeps per-row pixel heights keyed by stable id, so a list can get its total scroll range and
 * current scroll offset without measuring every row. updateRows sets the row order and must run
 * before record, which ignores ids it does not know. A row not yet measured uses the estimate
 * taken at update time, and the fallback after that. The two callbacks let a caller react after
 * heights change.
 */
package com.zallaro.remote.chat

class MessageRowHeightIndex(private val fallbackHeightPx: Int) {
    init {
        require(fallbackHeightPx > 0) { "Fallback row height must be positive" }
    }

    private var rowIds: List<String> = emptyList()
    private var rowIdSet: Set<String> = emptySet()
    private val measuredHeights = mutableMapOf<String, Int>()
    private val estimatedHeights = mutableMapOf<String, Int>()
    var onMetricsChanged: () -> Unit = {}
    var onHeightChanged: (String, Int, Int) -> Unit = { _, _, _ -> }

    fun updateRows(rows: List<MessageListRow>) {
        rowIds = rows.map { it.stableId }
        rowIdSet = rowIds.toSet()
        // Pruning drops the heights of rows that are gone, so they cannot skew the average
        // computed next.
        measuredHeights.keys.retainAll(rowIdSet)
        estimatedHeights.keys.retainAll(rowIdSet)
        val estimate = estimatedHeightPx()
        // putIfAbsent keeps an earlier estimate, so a row's guess stays fixed until the row is
        // measured.
        rowIds.forEach { id ->
            if (id !in measuredHeights) estimatedHeights.putIfAbsent(id, estimate)
        }
        onMetricsChanged()
    }

    fun record(stableId: String, heightPx: Int) {
        if (heightPx <= 0 || stableId !in rowIdSet) return
        val previous = measuredHeights.put(stableId, heightPx)
        if (previous != heightPx) {
            estimatedHeights.remove(stableId)
            onMetricsChanged()
            // A first measurement only signals metrics; onHeightChanged fires only when a known
            // height changes, e.g. from 120 to 90.
            if (previous != null) onHeightChanged(stableId, previous, heightPx)
        }
    }

    fun scrollRange(itemCount: Int): Int {
        val rows = rowIds.take(itemCount.coerceAtLeast(0))
        if (rows.isEmpty()) return 0
        val total = rows.fold(0L) { sum, id ->
            sum + (measuredHeights[id] ?: estimatedHeights[id] ?: fallbackHeightPx)
        }
        return total.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    fun scrollOffset(firstPosition: Int, firstTopPx: Int, paddingTopPx: Int): Int {
        // Example: padding 16 and a first row top at -20 give an offset of 36.
        if (firstPosition <= 0) return (paddingTopPx - firstTopPx).coerceAtLeast(0)
        val completedHeight = rowIds.take(firstPosition).fold(0L) { sum, id ->
            sum + (measuredHeights[id] ?: estimatedHeights[id] ?: fallbackHeightPx)
        }
        return (completedHeight + paddingTopPx - firstTopPx)
            .coerceIn(0L, Int.MAX_VALUE.toLong())
            .toInt()
    }

    // Average of the measured heights, used for rows that have not been measured yet.
    private fun estimatedHeightPx(): Int {
        if (measuredHeights.isEmpty()) return fallbackHeightPx
        return (measuredHeights.values.sumOf { it.toLong() } / measuredHeights.size)
            .coerceAtLeast(1L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
    }
}
