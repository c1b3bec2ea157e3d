package com.zallaro.remote.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.data.db.AppDatabase
import com.zallaro.remote.rcp.MessagePart
import com.zallaro.remote.stubs.ComputerStandIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectionManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val computer = ComputerStandIn().start()
    private val cloud = cloudFor(computer)
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    private val repository = SessionRepository.get(db)

    @After
    fun stop() {
        db.close()
        cloud.stop()
        computer.close()
    }


    @Test
    fun aStreamedReplyLandsInTheStoredMessages() = runBlocking<Unit> {
        val manager = linkedManager(context, cloud, computer, repository)
        // The reply to "first" arrives under client id c1, with no project.
        val created = manager.createSessionAndSubmit(computer.endpointId, null, null, "first", "c1", null, null, null, null, null, null)
        val sessionId = created.session.id
        // The replay writes the session's row and messages; the project is "", matching the cache
        // id below.
        manager.loadSessionReplay(computer.computerId, "", computer.endpointId, sessionId, HistoryApplyMode.REPLACE_LATEST_WINDOW, null)
        val cacheId = remoteSessionCacheId(computer.computerId, "", computer.endpointId, sessionId)
        assertTrue(repository.sessions().first().any { it.id == cacheId })

        manager.submit(computer.endpointId, sessionId, "streamed back to me", "c2")
        // Waits up to 10 s for the first emission that holds an assistant row with the reply's
        // text.
        val texts = withTimeout(10_000) {
            repository.messages(cacheId).first { rows -> rows.any { it.text() == "streamed back to me" && it.role == "assistant" } }
        }.map { it.text() }
        // The stored rows hold both the opening user message and the streamed reply.
        assertTrue(texts.containsAll(listOf("first", "streamed back to me")))
    }

    @Test
    fun aDroppedSocketIsLinkedAgainAndStalesItsReplayTokens() = runBlocking<Unit> {
        val manager = linkedManager(context, cloud, computer, repository)
        // Auth is always reported present and the clock stays at 0, so admitting a replay token
        // depends only on the link.
        val lifecycle = RemoteLifecycleCoordinator(manager, hasAuth = { true }, clock = RemoteMonotonicClock { 0L })
        // The cast throws if the token was not admitted.
        val token = (lifecycle.acquireReplayToken(computer.computerId, "${computer.computerId}/chat") as ReplayAdmissionResult.Admitted).token
        assertTrue(lifecycle.isReplayTokenCurrent(token))
        // The lease's generation is what tells the new link from the dropped one.
        val dropped = manager.currentLinkLease(computer.computerId)!!
        // The client is read under remoteLinksLock, the same lock the manager's own fields are
        // guarded with here.
        synchronized(manager.remoteLinksLock) { manager.remoteLinks.getValue(computer.computerId).client }.disconnect()

        // Polls every 50 ms, for at most 10 s, until a lease with a new generation appears.
        val relinked = withTimeout(10_000) {
            var lease = manager.currentLinkLease(computer.computerId)
            while (lease == null || lease.generation == dropped.generation) {
                delay(50)
                lease = manager.currentLinkLease(computer.computerId)
            }
            lease
        }
        assertEquals(setOf(computer.computerId), manager.connectedComputerIds.value)
        // A token taken before the drop is stale once the link is rebuilt.
        assertFalse(lifecycle.isReplayTokenCurrent(token))
        val ready = manager.ensureReady(computer.computerId, RemoteLifecycleCause.FOREGROUND, 0)
        // ensureReady hands back the rebuilt lease as reused instead of opening another link.
        assertEquals(EnsureReadyResult.Ready(relinked, reused = true), ready)
    }

    /**
     * Joins a stored message's text parts in order and skips its other part kinds.
     */
    private fun com.zallaro.remote.data.db.MessageEntity.text() =
        parts().filterIsInstance<MessagePart.Text>().joinToString("") { it.text }
}
