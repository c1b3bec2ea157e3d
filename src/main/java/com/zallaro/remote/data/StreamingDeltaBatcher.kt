/*
 * Buffers streaming text and thinking deltas per route and forwards them to a sink in merged
 * batches. offer appends each delta to its route's bucket under a shared lock and either schedules
 * one delayed flush for that route or, past a size limit, flushes at once. Every flush takes the
 * route's write lock, detaches the bucket under the shared lock, then delivers its entries in
 * order outside that lock. flushSession, flushBefore and flushAll drain buckets early and cancel
 * their timers.
 */
package com.zallaro.remote.data

import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.rcp.RcpEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Coalesces high-frequency streaming text frames without allocating one wrapper
 * object per frame. [flushBefore] lets callers flush a session route before
 * emitting a non-streaming event on it.
 */
/**
 * Runs [block] under the mutex that this map holds for [key]. The entry leaves the map once the
 * mutex is free, so the map does not grow with every key it has seen.
 */
internal suspend fun <K : Any, T> ConcurrentHashMap<K, Mutex>.withKeyLock(key: K, block: suspend () -> T): T {
    while (true) {
        // The loop repeats only when the mutex it locked had already been removed by an earlier
        // holder; otherwise it returns from inside withLock.
        val mutex = getOrPut(key) { Mutex() }
        // A mutex already dropped from the map is stale; retry with the current one.
        mutex.withLock { if (this[key] === mutex) return block().also { remove(key, mutex) } }
    }
}

internal class StreamingDeltaBatcher(
    private val scope: CoroutineScope,
    private val flushDelayMs: Long = 75L,
    private val sink: suspend (RoutedRcpEvent) -> Unit,
) {
    /**
     * Guards both pending and flushJobs, which are plain maps; it is never held while the sink
     * runs.
     */
    private val lock = Mutex()
    /**
     * Holds one mutex per route so two flushes of the same route cannot interleave their
     * deliveries.
     */
    private val writeLocks = ConcurrentHashMap<StreamingDeltaRoute, Mutex>()
    /**
     * Each route's entries keep arrival order, and a flush removes the whole list at once.
     */
    private val pending = mutableMapOf<StreamingDeltaRoute, MutableList<PendingStreamingDelta>>()
    private val flushJobs = mutableMapOf<StreamingDeltaRoute, Job>()

    suspend fun offer(
        event: RcpEvent,
        endpointId: String?,
        computerId: String?,
        projectId: String?,
        linkGeneration: Long? = null,
    ): Boolean {
        // Events that yield no route are not buffered, and offer reports false.
        val key = streamingDeltaRoute(event, endpointId, computerId, projectId, linkGeneration)
            ?: return false
        var pressureKey: StreamingDeltaRoute? = null
        var pressureFrames = 0
        var pressureChars = 0
        lock.withLock {
            val bucket = pending.getOrPut(key) { mutableListOf() }
            when (event) {
                is RcpEvent.TextDelta -> {
                    val last = bucket.lastOrNull()
                    // Text merges only with a directly preceding Text entry for the same
                    // messageId: deltas for m1, m1, m2 leave two entries.
                    if (last is PendingStreamingDelta.Text && last.messageId == event.messageId) {
                        last.append(event.delta)
                    } else {
                        bucket += PendingStreamingDelta.Text(event.messageId, StringBuilder(event.delta))
                    }
                }
                is RcpEvent.ThinkingDelta -> {
                    val last = bucket.lastOrNull()
                    // Thinking merges with any directly preceding Thinking entry, whatever its
                    // content.
                    if (last is PendingStreamingDelta.Thinking) {
                        last.append(event.delta)
                    } else {
                        bucket += PendingStreamingDelta.Thinking(StringBuilder(event.delta))
                    }
                }
                else -> Unit
            }
            val totalFrames = bucket.sumOf { it.frameCount }
            val totalChars = bucket.sumOf { it.charCount }
            // Flush right away once a bucket holds 1000 frames or 102400 characters.
            if (totalFrames >= 1000 || totalChars >= 102400) {
                // The flush is deferred until the lock is released, because flush takes the same
                // non-reentrant Mutex and would deadlock here.
                pressureKey = key
                pressureFrames = totalFrames
                pressureChars = totalChars
            } else {
                // An active timer is reused, so later offers do not push the deadline back: the
                // first delta on a route is sent at most about flushDelayMs (75 ms by default)
                // after it arrives.
                flushJobs[key]?.takeIf { it.isActive } ?: scope.launch {
                    try {
                        delay(flushDelayMs)
                        // false keeps the job from cancelling itself while it is flushing.
                        flush(route = key, cancelScheduled = false)
                    } finally {
                        // The map entry is cleared only if it still points to this job, so a newer
                        // timer stored meanwhile is not lost. NonCancellable lets the lock be
                        // taken even after cancellation.
                        val currentJob = kotlin.coroutines.coroutineContext[Job]
                        withContext(NonCancellable) {
                            lock.withLock { if (currentJob != null && flushJobs[key] === currentJob) flushJobs.remove(key) }
                        }
                    }
                }.also { flushJobs[key] = it }
            }
        }
        val pressureRoute = pressureKey
        if (pressureRoute != null) {
            AppLogger.warn(
                "connection",
                "streaming delta pressure triggered early flush",
                mapOf(
                    "sessionId" to pressureRoute.sessionId,
                    "frames" to pressureFrames.toString(),
                    "chars" to pressureChars.toString(),
                )
            )
            // true also cancels any timer still pending for this route.
            flush(pressureRoute, cancelScheduled = true)
        }
        return true
    }

    suspend fun flushBefore(
        event: RcpEvent,
        endpointId: String?,
        computerId: String?,
        projectId: String?,
        linkGeneration: Long? = null,
    ) {
        // Events with no session id have nothing to flush.
        val sessionId = event.sessionIdForRoute() ?: return
        flushSession(
            sessionId = sessionId,
            endpointId = endpointId,
            computerId = computerId,
            projectId = projectId,
            linkGeneration = linkGeneration,
        )
    }

    suspend fun flushSession(
        sessionId: String,
        endpointId: String?,
        computerId: String?,
        projectId: String?,
        linkGeneration: Long? = null,
    ) = flush(
        route = StreamingDeltaRoute(sessionId, endpointId, computerId, projectId, linkGeneration),
        cancelScheduled = true,
    )

    suspend fun flushAll() {
        // Keys are copied under the lock, and each flush then locks again on its own.
        val keys = lock.withLock { pending.keys.toList() }
        keys.forEach { flush(it, cancelScheduled = true) }
    }

    private suspend fun flush(route: StreamingDeltaRoute, cancelScheduled: Boolean) =
        writeLocks.withKeyLock(route) { flushLocked(route, cancelScheduled) }

    private suspend fun flushLocked(route: StreamingDeltaRoute, cancelScheduled: Boolean) {
        run {
            val events = lock.withLock {
                // The timer entry is always dropped, but the job is cancelled only on request.
                val job = flushJobs.remove(route)
                if (cancelScheduled) job?.cancel()
                // Offers that arrive while the sink runs start a fresh bucket, which a later flush
                // delivers.
                pending.remove(route)
            }.orEmpty()
            events.forEach { delta ->
                sink(
                    RoutedRcpEvent(
                        event = delta.toEvent(route.sessionId),
                        endpointId = route.endpointId,
                        computerId = route.computerId,
                        projectId = route.projectId,
                        linkGeneration = route.linkGeneration,
                    ),
                )
            }
        }
    }
}
