/*
 * Pairs a group id with its chat items, and merged group ids default to an empty list.
 */
package com.zallaro.remote.chat

data class ResolvedWorkRun(
    val groupId: String,
    val items: List<ChatItem>,
    val mergedGroupIds: List<String> = emptyList(),
)
