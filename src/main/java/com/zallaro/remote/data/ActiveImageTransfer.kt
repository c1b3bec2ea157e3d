package com.zallaro.remote.data

import kotlin.math.roundToInt

/**
 * Transfer state for one image representation; [total] is null when unknown.
 */
data class ActiveImageTransfer(
    val representation: ImageRepresentation,
    val bytesPersisted: Long,
    val total: Long?,
    val queued: Boolean
) {
    /**
     * Null when total is unknown or zero. For example, 512 of 2048 bytes gives 25; more bytes than
     * total clamp to 100.
     */
    val progressPercent: Int?
        get() = total
            ?.takeIf { it > 0L }
            ?.let { knownTotal ->
                ((bytesPersisted.toDouble() / knownTotal.toDouble()) * 100)
                    .roundToInt()
                    .coerceIn(0, 100)
            }
}
