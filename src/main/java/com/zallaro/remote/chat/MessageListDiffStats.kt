/*
 * Holds three id sets naming the entries a list diff inserted, removed or changed.
 */
package com.zallaro.remote.chat

data class MessageListDiffStats(
    val insertedIds: Set<String>,
    val removedIds: Set<String>,
    val changedIds: Set<String>,
)
