package com.zallaro.remote.chat

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.RemoteLifecycleCoordinator
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.signInToStandIn
import com.zallaro.remote.data.cloudFor
import com.zallaro.remote.stubs.ComputerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import android.view.WindowManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.createComposeRule
import com.zallaro.remote.ui.components.DimToastHost
import com.zallaro.remote.ui.theme.DimTheme
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tests run under the plain framework Application.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatViewModelTest {
    /**
     * Passed to ConnectionManager.get, RemoteAuthStore.get and the view-model factory.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private companion object {
        const val PROJECT = "stand-in-project"
        val computer = ComputerStandIn().start()
        val cloud = cloudFor(computer)
        // Stays false until the first link() has claimed the pair code, and is shared by every
        // later test in the class.
        var paired = false
    }

    /** Signs in and pairs once, then links the computer. */
    private fun link(): ConnectionManager = runBlocking {
        System.setProperty("dimremote.manager.url", cloud.baseUrl)
        val manager = ConnectionManager.get(app)
        // `paired` is set only after the claim returns, so if sign-in or the claim throws, the
        // next link() tries again.
        if (!paired) {
            val session = signInToStandIn(cloud)
            RemoteAuthStore.get(app).save(session)
            manager.claimRemotePairCode(session, cloud.pairCode)
            paired = true
        }
        // The coordinator is told the app is in the foreground before the link is opened.
        RemoteLifecycleCoordinator.get(app).onForeground()
        // Runs on every call, so each test gets a link even when pairing happened in an earlier
        // test; the block's last expression, the manager, is what runBlocking returns.
        manager.connectRemoteDeviceLinkWithRecovery(computer.computerId, computer.endpointId, PROJECT, null, computer.hostPublicKey)
        manager
    }

    private fun newSession(first: String): String = runBlocking {
        link().createSessionAndSubmit(computer.endpointId, PROJECT, null, first, null, null, null, null, null, null, null).session.id
    }

    /**
     * Holds the test's chat view model, cleared after the test as when a chat's screen leaves. A
     * chat left bound would load its session again when the next test links the computer, and the
     * link's events follow the session loaded last.
     */
    private val viewModels = ViewModelStore()

    /**
     * Clearing the store calls onCleared on the view model it holds, unbinding the chat before the
     * next test links.
     */
    @After
    fun clearViewModels() = viewModels.clear()

    /**
     * The provider caches by class in `viewModels`, so calls within one test return the same
     * ChatViewModel.
     */
    private fun chatViewModel(): ChatViewModel =
        ViewModelProvider(viewModels, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[ChatViewModel::class.java]

    private fun bound(sessionId: String) =
        chatViewModel().also { it.bind(computer.computerId, PROJECT, computer.endpointId, sessionId) }

    /** A view model bound to a new session that began with [first]. */
    private fun openChat(first: String): ChatViewModel = bound(newSession(first))

    /** An open chat whose history has loaded, after sending [message] from it. */
    private fun started(message: String): ChatViewModel = openChat("hello").also { chat ->
        await { chat.assistantTexts() == listOf("hello") && !chat.isRunning.value }
        chat.sendMessage(message, emptyList())
    }

    /** Runs the main looper until [condition] holds (20 s at most). */
    private fun await(condition: () -> Boolean) {
        // The limit is checked before each idle, so a condition that never holds fails with an
        // IllegalStateException after about 20 s.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            // Runs the tasks posted to the main looper, where the view model's updates land.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Keeps the non-user text items in list order and skips every other item kind.
     */
    private fun ChatViewModel.assistantTexts() =
        items.value.filterIsInstance<ChatItem.TextMessage>().filter { !it.isUser }.map { it.content }

    @Test
    fun opensASessionThenShowsTheStreamedReplyToASentMessage() {
        val chat = openChat("first words")
        // The history must have finished loading before the send, and the first reply echoes the
        // first message.
        await { chat.assistantTexts() == listOf("first words") && !chat.loadingHistory.value }
        chat.sendMessage("stream this back", emptyList())
        // An empty pendingSends means the send was accepted and left the queue.
        await { chat.assistantTexts() == listOf("first words", "stream this back") && chat.pendingSends.value.isEmpty() }
        // Exactly two user messages are expected: the opening one and the one sent here, with no
        // duplicate.
        assertEquals(2, chat.items.value.count { it is ChatItem.TextMessage && it.isUser })
    }

    @Test
    fun queuesDuringARunEditsAndRemovesThenSteersAndAnswersTheAgentQuestion() {
        val chat = started("shall we?")
        await { chat.asks.value.isNotEmpty() && chat.isRunning.value }
        // Sent while the run is active, so it waits in the queue as QUEUED instead of going out.
        chat.sendMessage("draft", emptyList())
        await { chat.pendingSends.value.singleOrNull()?.state == PendingSendState.QUEUED }
        val draft = chat.pendingSends.value.single().clientId
        // Opening the edit puts the queued text back into the composer through
        // composerDraftRecovery.
        chat.beginQueuedSendEdit(draft)
        assertEquals("draft", chat.composerDraftRecovery.value?.text)
        // Saving returns true and swaps the queued entry's text in place while keeping its
        // clientId.
        assertTrue(chat.saveQueuedSendEdit("edited", emptyList()))
        assertEquals("edited", chat.pendingSends.value.single().text)
        chat.removeQueuedSend(draft)
        assertTrue(chat.pendingSends.value.isEmpty())

        chat.sendMessage("also this", emptyList())
        // Steering needs both the session's support for it and a queued entry to steer.
        await { chat.supportsSessionSteer.value && chat.pendingSends.value.singleOrNull()?.state == PendingSendState.QUEUED }
        chat.steerQueuedSend(chat.pendingSends.value.single().clientId)
        await { chat.pendingSends.value.singleOrNull()?.remoteMessageId != null }
        val ask = chat.asks.value.single()
        chat.answerAsk(ask.askId, mapOf("q1" to listOf("Yes")))
        await { "You answered: Yes" in chat.assistantTexts() && !chat.isRunning.value && chat.pendingSends.value.isEmpty() }
        // The steered message went in once, inside the turn, and was not sent again after it.
        assertEquals(1, chat.items.value.count { it is ChatItem.TextMessage && it.isUser && it.content == "also this" })
    }

    @Test
    fun stopsARunningTurn() {
        val chat = started("wait for me?")
        await { chat.isRunning.value }
        chat.stopRun()
        await { !chat.isRunning.value }
    }

    @Test
    fun approvedWriteCanBeRewoundAndReapplied() {
        val chat = started("/write notes.txt\nhello")
        await { chat.permissions.value.isNotEmpty() }
        chat.approvePermission(chat.permissions.value.single().requestId)
        // undoState appears once the approved write is recorded; the run must also be over with no
        // request left.
        await { chat.turnOutput.value?.undoState != null && !chat.isRunning.value && chat.permissions.value.isEmpty() }
        val written = chat.turnOutput.value!!.revision
        chat.rewindFileHistory()
        // The revision is compared with the one before the action rather than with a fixed number,
        // so any later revision counts as the rewind's result.
        await { !chat.fileHistoryActionPending.value && chat.turnOutput.value!!.revision > written }
        val rewound = chat.turnOutput.value!!.revision
        chat.reapplyFileHistory()
        // A reapply must raise the revision again, past the rewound one.
        await { !chat.fileHistoryActionPending.value && chat.turnOutput.value!!.revision > rewound }
        assertEquals(null, chat.errorMessage.value)
    }

    /** A changed SQL comment starts with "--- " or "+++ " inside the hunk, yet is a counted line. */
    @Test
    fun diffLinesInsideAHunkAreNumberedEvenWhenTheyLookLikeFileHeaders() {
        val document = remoteDiffDocument(
            "--- a/q.sql\n+++ b/q.sql\n@@ -1,3 +1,3 @@\n select 1;\n--- old note\n+++ new note\n select 2;\n",
        )
        assertEquals(
            listOf(
                RemoteDiffLineKind.FileHeader to (null to null), RemoteDiffLineKind.FileHeader to (null to null),
                RemoteDiffLineKind.Hunk to (null to null), RemoteDiffLineKind.Context to (1 to 1),
                RemoteDiffLineKind.Deletion to (2 to null), RemoteDiffLineKind.Addition to (null to 2),
                RemoteDiffLineKind.Context to (3 to 3),
            ),
            document.lines.map { it.kind to (it.oldLineNumber to it.newLineNumber) },
        )
    }

    @Test
    fun settingsChangesReachTheSession() {
        // Settings are opened only once the chat is connected.
        val chat = openChat("settings")
        await { chat.connectionState.value is com.zallaro.remote.data.ConnectionState.Connected }
        chat.openSettings()
        await { chat.settings.value.providers.isNotEmpty() && !chat.settings.value.loading }
        chat.setMode("plan")
        // Each change waits for its value and for savingKey to return to null before the next one,
        // so no two saves overlap.
        await { chat.settings.value.currentModeId == "plan" && chat.settings.value.savingKey == null }
        chat.setToolPermission("auto")
        await { chat.settings.value.toolApprovalMode == "auto" && chat.settings.value.savingKey == null }
        chat.setModel("local", "echo-large")
        await { chat.settings.value.selectedModelId == "echo-large" && chat.settings.value.savingKey == null }
        chat.setReasoningEffort("echo-large", "high")
        await { chat.settings.value.reasoningEffort == "high" && chat.settings.value.savingKey == null }
        chat.setServiceTier("echo-large", "priority")
        await { chat.settings.value.serviceTier == "priority" && chat.settings.value.savingKey == null }
    }

    @Test
    fun anEmptyMessageIsNotSentAndAFailedSendCanBeRetried() {
        // link() runs first because bound() alone opens no link.
        link()
        val chat = bound("missing-session")
        await { chat.connectionState.value is com.zallaro.remote.data.ConnectionState.Connected && chat.historyErrorMessage.value != null }
        // A message of only spaces is dropped without adding a pending send.
        chat.sendMessage("   ", emptyList())
        assertTrue(chat.pendingSends.value.isEmpty())
        chat.sendMessage("lost", emptyList())
        await { chat.pendingSends.value.singleOrNull()?.state == PendingSendState.FAILED && chat.errorMessage.value != null }
        // Clearing first makes the next await see an error raised by the retry, not the one left
        // from the first send.
        chat.clearError()
        // The retry keeps the same clientId and fails again for the same missing session.
        chat.retrySend(chat.pendingSends.value.single().clientId)
        await { chat.errorMessage.value != null && chat.pendingSends.value.single().state == PendingSendState.FAILED }
        // A second failed send shows beside the first, each with its own retry.
        chat.sendMessage("lost too", emptyList())
        await { chat.pendingSends.value.count { it.state == PendingSendState.FAILED } == 2 }
        // Only the two user texts are listed, since the missing session has no history.
        assertEquals(listOf("lost", "lost too"), chat.items.value.filterIsInstance<ChatItem.TextMessage>().map { it.content })
    }

    @Test
    fun loadsOlderHistoryPageByPage() {
        val sessionId = newSession("m0")
        // Adds m1 to m30 under client ids c1 to c30, so with m0 the session holds 31 user
        // messages, each echoed back.
        runBlocking { (1..30).forEach { link().submit(computer.endpointId, sessionId, "m$it", "c$it") } }
        // The chat opens once the last run has ended: a run's end replays the latest window, which
        // restarts the paging and drops a page request still loading.
        await { computer.sessionList().single { it.first.id == sessionId }.first.executionStatus == "idle" }
        val chat = bound(sessionId)
        // hasMore shows the first window did not reach the session's start.
        await { chat.olderHistoryState.value.hasMore && !chat.loadingHistory.value }
        // loadOlderHistory returns the id of the page request it began; the !! fails the test if
        // none began.
        val request = chat.loadOlderHistory()!!
        await { (chat.olderHistoryState.value.phase as? OlderHistoryPhase.Ready)?.settlement?.requestId == request }
        // The 31 user messages and their 31 echoed replies give 62 text items once the older page
        // is in.
        assertEquals(62, chat.items.value.count { it is ChatItem.TextMessage })
        // m0 coming first shows the page reached the start of the session.
        assertEquals("m0", (chat.items.value.first() as ChatItem.TextMessage).content)
        // After the viewport acknowledges the page, the state returns to its defaults with nothing
        // more to load.
        chat.acknowledgeOlderHistoryViewport(request)
        assertEquals(OlderHistoryState(hasMore = false), chat.olderHistoryState.value)
    }

    /**
     * The rule applies to every test in the class, including the ones that set no content.
     */
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aSubAgentRowOpensItsStopMenuAtThatRowAndStopsIt() {
        // Two running sub-agents give two rows, so the menu's position can be checked against both
        // rows.
        val tasks = listOf("a", "b").map { SubtaskTask(id = it, title = "agent $it", status = "running", step = "") }
        val stopped = mutableListOf<String>()
        compose.setContent {
            DimTheme {
                Column {
                    // The spacer leaves room above the rows for the menu to open upward.
                    Spacer(Modifier.height(300.dp))
                    // The last lambda receives the task to stop, and its id is recorded.
                    LiveActivityStack(
                        ChatItem.SubtaskProgress(tasks = tasks), null, null, null, null, false, ComposerActivityKind.AGENT,
                        { _, _ -> }, {}, { stopped += it.id },
                    )
                }
            }
        }
        // Tapping the second row opens its stop menu in a popup.
        compose.onNodeWithText("agent b").performClick()
        // The stop action is taken to be the one clickable node inside a popup.
        val stop = compose.onNode(hasClickAction() and hasAnyAncestor(isPopup()))
        // The popup has its own window; its root view's layout params give its offset in window
        // coordinates.
        val popup = (stop.fetchSemanticsNode().root as ViewRootForTest).view.rootView
        // The popup's top offset plus its height gives its bottom edge.
        val popupBottom = (popup.layoutParams as WindowManager.LayoutParams).y + popup.height
        // The menu sits just above the tapped row: below the first row's top, above the second's text.
        assertTrue(popupBottom > compose.onNodeWithText("agent a").fetchSemanticsNode().boundsInWindow.top)
        assertTrue(popupBottom <= compose.onNodeWithText("agent b").fetchSemanticsNode().boundsInWindow.top)
        stop.performClick()
        // Only the tapped row's task is stopped.
        assertEquals(listOf("b"), stopped)
    }

    @Test
    fun theChatScreenShowsTheStreamedReplyInItsList() {
        // The view model is passed unbound; the screen gets the computer, project, endpoint and
        // session ids.
        val sessionId = newSession("screen words")
        val chat = chatViewModel()
        compose.setContent {
            DimTheme { DimToastHost { ChatScreen(computer.computerId, PROJECT, computer.endpointId, sessionId, viewModel = chat) } }
        }
        // Two nodes with the text mean the user's message and the echoed reply are both in the
        // list; waitUntil gives up after 20 s.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText("screen words", substring = true), useUnmergedTree = true).fetchSemanticsNodes().size >= 2
        }
    }
}
