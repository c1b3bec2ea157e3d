/*
 * Keeps, for each session key, at most one expanded composer activity kind, stored by enum name in
 * a Compose state map so readers recompose on change. setExpanded opens or closes a kind, and
 * reconcileVisibleKinds drops a selection once the visible set is settled and lacks it. The Saver
 * flattens the map into alternating key and kind strings. Since the constructor is private,
 * instances come from empty() or a Saver restore.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

internal class ComposerActivitySelectionState private constructor(
    initialSelections: Map<String, String>,
) {
    internal var selectionsBySession by mutableStateOf(initialSelections)
        private set

    /**
     * valueOf throws if a stored name matches no ComposerActivityKind constant.
     */
    fun expandedKind(sessionKey: String): ComposerActivityKind? =
        selectionsBySession[sessionKey]?.let(ComposerActivityKind::valueOf)

    fun setExpanded(
        sessionKey: String,
        kind: ComposerActivityKind,
        expanded: Boolean,
    ) {
        // Collapsing removes the entry only when it still holds this kind: with "s1" mapped to A,
        // setExpanded("s1", B, false) leaves A expanded.
        selectionsBySession = if (expanded) {
            selectionsBySession + (sessionKey to kind.name)
        } else if (selectionsBySession[sessionKey] == kind.name) {
            selectionsBySession - sessionKey
        } else {
            selectionsBySession
        }
    }

    fun reconcileVisibleKinds(
        sessionKey: String,
        visibleKinds: Set<ComposerActivityKind>,
        projectionSettled: Boolean,
    ) {
        // Until the projection settles, the visible set may be partial, so pruning then could drop
        // a selection that is still valid.
        if (!projectionSettled) return
        val expanded = expandedKind(sessionKey) ?: return
        if (expanded !in visibleKinds) {
            selectionsBySession = selectionsBySession - sessionKey
        }
    }

    companion object {
        fun empty(): ComposerActivitySelectionState =
            ComposerActivitySelectionState(emptyMap())

        /**
         * A map of s1 to A saves as ["s1", "A"]; restore rejects odd-sized lists and pairs entries
         * back in order.
         */
        val Saver: Saver<ComposerActivitySelectionState, ArrayList<String>> = Saver(
            save = { value ->
                ArrayList(
                    buildList {
                        value.selectionsBySession.forEach { (sessionKey, kind) ->
                            add(sessionKey)
                            add(kind)
                        }
                    },
                )
            },
            restore = { saved ->
                require(saved.size % 2 == 0) {
                    "Saved activity selection entries must be key/value pairs"
                }
                ComposerActivitySelectionState(
                    saved.chunked(2).associate { (sessionKey, kind) -> sessionKey to kind },
                )
            },
        )
    }
}
