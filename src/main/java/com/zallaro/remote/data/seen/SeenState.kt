/*
 * Snapshot of which computer scopes were seeded and the last-seen activity value for each session
 * state key.
 */
package com.zallaro.remote.data.seen

data class SeenState(
    val seededScopes: Set<String>,
    val seen: Map<String, String>,
)
