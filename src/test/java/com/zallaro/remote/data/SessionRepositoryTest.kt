package com.zallaro.remote.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.data.db.AppDatabase
import com.zallaro.remote.rcp.MessagePart
import com.zallaro.remote.rcp.MessageSnapshot
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.rcp.SessionSummary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import java.util.concurrent.CancellationException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionRepositoryTest {
    /**
     * Main-thread queries are allowed because the tests call the repository from runBlocking on
     * the test's own thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val repository = SessionRepository.get(db)
    /**
     * Built from the same computer, project, endpoint and session ids that the tests pass in.
     */
    private val cacheId = remoteSessionCacheId("c1", "p1", "e1", "s1")

    @After
    fun close() = db.close()

    @Test
    fun streamedReplyLandsInStoredMessages() = runBlocking {
        val events = listOf(
            RcpEvent.RunStarted("r1", sessionId = "s1"),
            RcpEvent.ThinkingDelta("plan", sessionId = "s1"),
            RcpEvent.TextDelta("m1", "Hel", sessionId = "s1"),
            RcpEvent.TextDelta("m1", "lo", sessionId = "s1"),
            RcpEvent.RunEnded("r1", sessionId = "s1"),
        )
        // Passed as endpoint, computer and project, which together with the events' session id
        // name the same cache id.
        events.forEach { repository.onEvent(it, "e1", "c1", "p1") }

        val messages = repository.messages(cacheId).first()
        // The two deltas for m1 join into "Hello" within one message, after the thinking part.
        assertEquals(listOf(listOf(MessagePart.Thinking("plan"), MessagePart.Text("Hello"))), messages.map { it.parts() })
        val session = repository.session(cacheId).first()!!
        // RunEnded leaves the session idle, and its preview is the reply's text.
        assertEquals("idle", session.executionStatus)
        assertEquals("Hello", session.lastPreview)
    }

    @Test
    fun projectionSnapshotReplacesTheStoredListAndReportsEvictions() = runBlocking {
        fun summary(id: String) = SessionSummary(id = id, title = id, updatedAt = "2026-01-01T00:00:00Z")
        // Generation 1 stores a and b as a replacing snapshot.
        repository.applySessionList(listOf(summary("a"), summary("b")), "e1", 1, null, null, replaceSnapshot = true)
        // The generation 2 snapshot holds b and c, so a is evicted and returned.
        val evicted = repository.applySessionList(listOf(summary("b"), summary("c")), "e1", 2, null, null, replaceSnapshot = true)

        assertEquals(listOf(remoteSessionCacheId("e1", "a")), evicted)
        assertEquals(setOf("b", "c"), repository.sessions().first().map { remoteSessionProtocolId(it.id) }.toSet())
        // An older projection does not overwrite a newer row.
        repository.applySessionList(listOf(summary("b").copy(title = "old")), "e1", 1, null, null)
        assertEquals("b", repository.sessions().first().single { it.id == remoteSessionCacheId("e1", "b") }.title)
    }

    @Test
    fun latestHistoryWindowDropsRowsTheHostNoLongerHas() = runBlocking {
        // The order digit becomes the seconds of createdAt, so order and time agree.
        fun message(id: String, order: String, text: String) = MessageSnapshot(
            messageId = id, role = "assistant", orderKey = order, createdAt = "2026-01-01T00:00:0${order}Z",
            parts = listOf(MessagePart.Text(text)),
        )
        repository.applyHistory("s1", listOf(message("m1", "1", "a"), message("m2", "2", "b")), HistoryApplyMode.REPLACE_LATEST_WINDOW, "e1", "c1", "p1")
        // The new window holds only m2 with new text, so m1 is dropped and m2 is replaced.
        repository.applyHistory("s1", listOf(message("m2", "2", "b2")), HistoryApplyMode.REPLACE_LATEST_WINDOW, "e1", "c1", "p1")

        val rows = repository.messages(cacheId).first()
        assertEquals(listOf(listOf(MessagePart.Text("b2"))), rows.map { it.parts() })
        // The preview follows the replaced message.
        assertEquals("b2", repository.session(cacheId).first()!!.lastPreview)

        // An older page fetched for a window that a newer load replaced is dropped.
        val window = repository.captureHistoryWindow(cacheId)
        // This newer load replaces the window that was captured above.
        repository.applyHistory("s1", listOf(message("m2", "2", "b2")), HistoryApplyMode.REPLACE_LATEST_WINDOW, "e1", "c1", "p1")
        // A prepend against the stale window throws CancellationException instead of storing m0.
        assertThrows(CancellationException::class.java) {
            runBlocking { repository.prependHistoryPage(window, listOf(message("m0", "0", "old"))) }
        }
        // Only m2 remains, so the refused page added nothing.
        assertEquals(1, repository.messages(cacheId).first().size)
    }
}
