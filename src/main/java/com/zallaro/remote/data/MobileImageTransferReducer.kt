/*
 * Computes a two-tier image transfer (preview and original) as a pure state machine: initial
 * builds the first state, and reduce maps one event onto a copied state, handing chunk and error
 * events to helpers. Tier states are strings such as "queued", "transferring", "validating",
 * "failed" and "idle". wireRequests counts requests put on the wire, while partialExists and
 * resumeExpiryAt track resumable partial data. Each returned state must be fed into the next
 * reduce call. Unknown event types or errors throw IllegalStateException, and missing or invalid
 * event fields throw IllegalArgumentException.
 */
package com.zallaro.remote.data

import kotlin.math.max

object MobileImageTransferReducer {
    /**
     * partialExists is true exactly when a resume expiry is given. wireRequests starts at 1 if
     * either tier is queued or transferring: preview "idle" with original "queued" gives 1, and
     * both "idle" gives 0.
     */
    fun initial(
        preview: String,
        original: String,
        subscribers: Int,
        resumeExpiryAt: Long?,
    ) = MobileImageTransferReducerState(
        preview = preview,
        original = original,
        subscribers = subscribers,
        partialExists = resumeExpiryAt != null,
        wireRequests =
            if (
                preview in setOf("queued", "transferring") ||
                original in setOf("queued", "transferring")
            ) {
                1
            } else {
                0
            },
        previewSupported = true,
        resumeExpiryAt = resumeExpiryAt,
    )

    /**
     * "attach" adds event.count to subscribers, so 2 plus a count of 3 gives 5; a null count
     * throws.
     */
    fun reduce(
        state: MobileImageTransferReducerState,
        event: MobileImageTransferReducerEvent,
    ): MobileImageTransferReducerState =
        when (event.type) {
            "attach" -> state.copy(subscribers = state.subscribers + requireNotNull(event.count))
            "request" -> {
                // Only the original can be requested, yet the request queues both tiers and counts
                // one wire request.
                require(event.representation == "original")
                state.copy(
                    preview = "queued",
                    original = "queued",
                    wireRequests = state.wireRequests + 1,
                )
            }
            "chunk" -> reduceChunk(state, event)
            "expire" -> {
                // The local copy lets the nullable field smart-cast for the comparison below.
                val resumeExpiryAt = state.resumeExpiryAt
                // Expiry applies only to the original, only once atMs reaches resumeExpiryAt (atMs
                // 5000 against 5000 expires) and only while the original is queued, transferring
                // or failed. Because && short-circuits, atMs is required only when the earlier
                // checks pass.
                if (
                    event.representation == "original" &&
                    resumeExpiryAt != null &&
                    requireNotNull(event.atMs) >= resumeExpiryAt &&
                    state.original in setOf("queued", "transferring", "failed")
                ) {
                    // Setting originalExpired makes reduceChunk ignore later original chunks until
                    // a retry clears it.
                    state.copy(
                        original = "idle",
                        partialExists = false,
                        resumeExpiryAt = null,
                        originalExpired = true,
                    )
                } else {
                    state
                }
            }
            "retry" -> {
                require(event.representation == "original")
                // Clearing originalExpired lets original chunks be accepted again.
                state.copy(
                    original = "queued",
                    partialExists = true,
                    wireRequests = state.wireRequests + 1,
                    originalExpired = false,
                )
            }
            "error" -> reduceError(state, event)
            else -> error("Unknown mobile image transfer event: ${event.type}")
        }

    private fun reduceChunk(
        state: MobileImageTransferReducerState,
        event: MobileImageTransferReducerEvent,
    ): MobileImageTransferReducerState {
        val bytes = requireNotNull(event.bytes)
        val total = requireNotNull(event.total)
        // A zero-byte chunk, or bytes 10 with total 5, throws IllegalArgumentException.
        require(bytes > 0 && total >= bytes)
        // The last chunk (bytes == total) moves the tier to "validating"; any earlier chunk leaves
        // it "queued". Both tiers clear resumeExpiryAt. Each preview chunk adds a wire request,
        // while an original chunk only raises the count to at least 1, so 0 becomes 1 and 3 stays
        // 3.
        return when (event.representation) {
            "preview" ->
                state.copy(
                    preview = if (bytes == total) "validating" else "queued",
                    partialExists = true,
                    wireRequests = state.wireRequests + 1,
                    resumeExpiryAt = null,
                )
            "original" ->
                if (state.originalExpired) {
                    // Chunks arriving after expiry leave the state unchanged.
                    state
                } else {
                    state.copy(
                        original = if (bytes == total) "validating" else "queued",
                        partialExists = true,
                        wireRequests = max(1, state.wireRequests),
                        resumeExpiryAt = null,
                    )
                }
            else -> error("chunk representation is required")
        }
    }

    private fun reduceError(
        state: MobileImageTransferReducerState,
        event: MobileImageTransferReducerEvent,
    ): MobileImageTransferReducerState {
        // The first -32015 on the preview restarts its transfer once.
        if (
            event.representation == "preview" &&
                event.code == -32015 &&
                state.previewStaleRestarts == 0
        ) {
            // previewStaleRestarts makes this branch fire at most once, so a second -32015 on the
            // preview reaches the failure branch below.
            return state.copy(
                preview = "transferring",
                wireRequests = state.wireRequests + 1,
                previewStaleRestarts = 1,
            )
        }
        // A repeated -32015 on the preview marks it failed and disables the
        // preview tier.
        if (event.representation == "preview" && event.code == -32015) {
            return state.copy(
                preview = "failed",
                partialExists = false,
                previewSupported = false,
            )
        }
        // A -32013 on the original marks it failed and drops the partial data.
        if (event.representation == "original" && event.code == -32013) {
            return state.copy(original = "failed", partialExists = false)
        }
        // Any other code or representation, including a null code, throws.
        error("Unsupported mobile image transfer error: ${event.code}")
    }
}
