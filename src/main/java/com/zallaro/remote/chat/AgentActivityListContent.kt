/*
 * Emits one lazy list item per agent activity row, keyed by row id, so ids must be unique within
 * rows. Shared rowMenu state marks the row selected for copy; a row opens the menu by replacing
 * that state and, while its menu is open, pushes updated anchor bounds.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

internal class AgentActivityListContent(
    private val rows: List<AgentActivityPresentationRow>,
    private val strings: AgentActivityStrings,
    private val nowEpochMillis: MutableState<Long>,
    private val rowMenu: MutableState<AgentActivityRowMenu?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.items(rows, key = AgentActivityPresentationRow::id) { row ->
            AgentActivityRow(
                row = row,
                strings = strings,
                nowEpochMillis = nowEpochMillis.value,
                selectedForCopy = rowMenu.value?.row?.id == row.id,
                onBoundsChanged = { bounds ->
                    // Only follow the row whose menu is currently open.
                    if (rowMenu.value?.row?.id == row.id) {
                        // copy swaps only anchorBounds, so the menu stays tied to the same row.
                        rowMenu.value = rowMenu.value?.copy(anchorBounds = bounds)
                    }
                },
                onRequestOpen = { bounds ->
                    rowMenu.value = AgentActivityRowMenu(row = row, anchorBounds = bounds)
                },
            )
        }
    }
}
