/*
 * Linear layout manager that hands scrollbar math to a shared row-height index, so the thumb size
 * and position follow measured pixel heights rather than item counts. The extent is the padded
 * viewport height, and the range is never smaller than that extent.
 */
package com.zallaro.remote.chat

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll offset and range come from the measured row heights in [MessageRowHeightIndex]
 * instead of the default `(position / total) * scrollRange` estimate.
 */
internal class MessageLinearLayoutManager(
    context: Context,
    private val rowHeights: MessageRowHeightIndex,
) : LinearLayoutManager(context) {
    override fun computeVerticalScrollExtent(state: RecyclerView.State): Int =
        (height - paddingTop - paddingBottom).coerceAtLeast(0)

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int {
        val firstVisible = findFirstVisibleItemPosition()
        if (firstVisible == RecyclerView.NO_POSITION) return 0
        // Reports 0 when there are no visible rows or the first visible position has no attached
        // view.
        val child = findViewByPosition(firstVisible) ?: return 0
        return rowHeights.scrollOffset(
            firstPosition = firstVisible,
            firstTopPx = getDecoratedTop(child),
            paddingTopPx = paddingTop,
        )
    }

    /**
     * Clamping keeps range at least extent. For example, 300px of rows in an 800px viewport
     * reports 800, so the list does not look scrollable.
     */
    override fun computeVerticalScrollRange(state: RecyclerView.State): Int =
        rowHeights.scrollRange(state.itemCount).coerceAtLeast(computeVerticalScrollExtent(state))
}
