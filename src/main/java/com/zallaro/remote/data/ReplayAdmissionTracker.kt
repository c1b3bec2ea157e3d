/*
 * Grants replay tokens, allowing at most two distinct link generations per route and lifecycle
 * epoch. begin records each granted generation in a per-key set, and discardOlderThan and discard
 * clear those sets.
 */
package com.zallaro.remote.data

import java.util.UUID

class ReplayAdmissionTracker {
    private val attempts = mutableMapOf<Pair<String, Long>, LinkedHashSet<Long>>()

    fun begin(
        routeKey: String,
        lifecycleEpoch: Long,
        linkGeneration: Long,
        eventCursor: Long
    ): ReplayToken? {
        require(routeKey.isNotBlank()) { "routeKey is required" }
        require(lifecycleEpoch >= 0) { "lifecycleEpoch must not be negative" }
        require(linkGeneration > 0) { "linkGeneration must be positive" }
        require(eventCursor >= 0) { "eventCursor must not be negative" }

        val routeAttempts = attempts.getOrPut(routeKey to lifecycleEpoch) { LinkedHashSet() }
        // A repeated generation or a third distinct one is refused. For example, after generations
        // 1 and 2 are admitted, 3 returns null, and so does 1 again.
        if (linkGeneration in routeAttempts || routeAttempts.size >= 2) {
            return null
        }

        routeAttempts += linkGeneration
        return ReplayToken(
            routeKey = routeKey,
            lifecycleEpoch = lifecycleEpoch,
            linkGeneration = linkGeneration,
            eventCursor = eventCursor,
            diagnosticId = UUID.randomUUID().toString()
        )
    }

    fun discardOlderThan(currentEpoch: Long) {
        // Removes every key whose epoch is below currentEpoch, so keys at or above it keep their
        // recorded generations.
        attempts.keys.removeAll { (_, epoch) -> epoch < currentEpoch }
    }

    fun discard(routeKey: String, lifecycleEpoch: Long) {
        attempts.remove(routeKey to lifecycleEpoch)
    }
}
