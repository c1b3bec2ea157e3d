/*
 * Internal value grouping two Long generation numbers with a set of expected protocol message ids.
 */
package com.zallaro.remote.chat

internal data class TerminalSettlementTarget(
    val rootGeneration: Long,
    val minimumRoomObservationGeneration: Long,
    val expectedProtocolMessageIds: Set<String>,
)
