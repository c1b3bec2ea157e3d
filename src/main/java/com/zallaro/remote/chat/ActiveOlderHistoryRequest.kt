/*
 * Pairs an OlderHistoryRequest with mutable expected-ID and paging fields, all null until set.
 */
package com.zallaro.remote.chat

internal data class ActiveOlderHistoryRequest(
    val request: OlderHistoryRequest,
    var expectedRawMessageIds: Set<String>? = null,
    var nextBeforeMessageId: String? = null,
    var nextHasMore: Boolean? = null,
)
