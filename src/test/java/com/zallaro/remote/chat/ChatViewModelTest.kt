package com.zallaro.remote.chat

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.RemoteLifecycleCoordinator
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.signInToStandIn
import com.zallaro.remote.stubs.CloudStandIn
import com.zallaro.remote.stubs.ComputerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private companion object {
        const val PROJECT = "stand-in-project"
        val computer = ComputerStandIn().start()
        val cloud = CloudStandIn(computer.relayUrl, computer.hostPublicKey).start()
        var paired = false
    }

    /** Signs in and pairs once, links the computer, creates a session with [first] and binds a view model to it. */
    private fun openChat(first: String): ChatViewModel = runBlocking {
        System.setProperty("dimremote.manager.url", cloud.baseUrl)
        val manager = ConnectionManager.get(app)
        if (!paired) {
            val session = signInToStandIn(cloud)
            RemoteAuthStore.get(app).save(session)
            manager.claimRemotePairCode(session, cloud.pairCode)
            paired = true
        }
        RemoteLifecycleCoordinator.get(app).onForeground()
        manager.connectRemoteDeviceLinkWithRecovery(computer.computerId, computer.endpointId, PROJECT, null, computer.hostPublicKey)
        val created = manager.createSessionAndSubmit(computer.endpointId, PROJECT, null, first, null, null, null, null, null, null, null)
        ChatViewModel(app).also { it.bind(computer.computerId, PROJECT, computer.endpointId, created.session.id) }
    }

    /** Runs the main looper until [condition] holds (20 s at most). */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun ChatViewModel.assistantTexts() =
        items.value.filterIsInstance<ChatItem.TextMessage>().filter { !it.isUser }.map { it.content }

    @Test
    fun opensASessionThenShowsTheStreamedReplyToASentMessage() {
        val chat = openChat("first words")
        await { chat.assistantTexts() == listOf("first words") && !chat.loadingHistory.value }
        chat.sendMessage("stream this back", emptyList())
        await { chat.assistantTexts() == listOf("first words", "stream this back") && chat.pendingSends.value.isEmpty() }
        assertEquals(2, chat.items.value.count { it is ChatItem.TextMessage && it.isUser })
    }
}
