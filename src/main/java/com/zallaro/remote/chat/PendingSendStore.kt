package com.zallaro.remote.chat

/**
 * Process-wide in-memory holder for pending sends, keyed by scope.
 */
class PendingSendStore {
    /**
     * Pending sends grouped by their explicit [PendingSendScope]. Scopes whose
     * list becomes empty are dropped.
     */
    private val buckets = mutableMapOf<PendingSendScope, List<PendingSend>>()

    @Synchronized
    fun get(scope: PendingSendScope): List<PendingSend> {
        return buckets[scope].orEmpty()
    }

    /**
     * The lock is held across transform, so concurrent updates never interleave their
     * read-modify-write.
     */
    @Synchronized
    fun update(
        scope: PendingSendScope,
        transform: (List<PendingSend>) -> List<PendingSend>,
    ): List<PendingSend> {
        val current = buckets[scope].orEmpty()
        val next = transform(current)
        // Empty results drop the scope, so buckets never holds an empty list.
        if (next.isEmpty()) {
            buckets.remove(scope)
        } else {
            buckets[scope] = next
        }
        return next
    }

    @Synchronized
    fun remove(scope: PendingSendScope) {
        buckets.remove(scope)
    }

    companion object {
        val app: PendingSendStore = PendingSendStore()
    }
}
