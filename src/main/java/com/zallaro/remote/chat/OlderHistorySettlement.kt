/*
 * Records a request id, a revision and a set of source item ids, which holds no duplicates.
 */
package com.zallaro.remote.chat

data class OlderHistorySettlement(
    val requestId: Long,
    val revision: Long,
    val sourceItemIds: Set<String>,
)
