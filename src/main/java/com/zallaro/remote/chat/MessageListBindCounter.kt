package com.zallaro.remote.chat

/**
 * Counts row-cell binds for a `MessageListRow`, per stable id and
 * for `WorkDetail` rows.
 *
 * Recording has no side-effects beyond counting, so the counter
 * does not perturb the UI it observes.
 */
public class MessageListBindCounter {
    private val bindsByStableId: MutableMap<String, Int> = mutableMapOf()

    /**
     * Total `WorkDetail` row binds.
     */
    public var workDetailCompositionBinds: Int = 0
        private set

    /**
     * `WorkDetail` binds whose item is a companion-media
     * ([ChatItem.ImageMessage] / [ChatItem.FileMessage]) row.
     */
    public var companionMediaRequestEligibleBinds: Int = 0
        private set

    public fun record(row: MessageListRow) {
        // The first bind of an id stores 1.
        bindsByStableId[row.stableId] = (bindsByStableId[row.stableId] ?: 0) + 1
        if (row is MessageListRow.WorkDetail) {
            workDetailCompositionBinds += 1
            val item = row.item
            // Only WorkDetail rows count here; Message rows with images never do.
            if (item is ChatItem.ImageMessage || item is ChatItem.FileMessage) {
                companionMediaRequestEligibleBinds += 1
            }
        }
    }

    /**
     * Returns a copy, so later records do not change a snapshot already taken.
     */
    public fun snapshot(): Map<String, Int> = bindsByStableId.toMap()

    /**
     * Clears all three counters together so they always describe the same interval.
     */
    public fun reset() {
        bindsByStableId.clear()
        workDetailCompositionBinds = 0
        companionMediaRequestEligibleBinds = 0
    }
}
