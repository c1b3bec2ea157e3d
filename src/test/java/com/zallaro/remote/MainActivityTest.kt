package com.zallaro.remote

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.performTextReplacement
import androidx.recyclerview.widget.RecyclerView
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.zallaro.remote.data.cloudFor
import com.zallaro.remote.rcp.QrContent
import com.zallaro.remote.rcp.RcpClient
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.stubs.CloudStandIn
import com.zallaro.remote.stubs.ComputerStandIn
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The program from MainActivity against the stand-ins of stubs/ on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    companion object {
        private const val FIRST = "hello, the heron counts the tide pools while curlews wander past the old lighthouse ramp"
        private val computer = ComputerStandIn()
        private lateinit var cloud: CloudStandIn

        /** Before the application starts, so every client it builds points at the stand-ins. */
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            computer.start()
            cloud = cloudFor(computer)
            System.setProperty("dimremote.oauth.issuer", cloud.baseUrl)
            System.setProperty("dimremote.oauth.clientId", cloud.clientId)
            System.setProperty("dimremote.manager.url", cloud.baseUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            cloud.stop()
            computer.close()
            listOf("dimremote.oauth.issuer", "dimremote.oauth.clientId", "dimremote.manager.url").forEach(System::clearProperty)
        }
    }

    @After
    fun close() = scenario.close()

    private fun launch() {
        createManifestProviders()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The login backdrop and spinners animate forever: frames advance only when asked.
        compose.mainClock.autoAdvance = false
    }

    /**
     * Advances the stopped clock a frame at a time until [condition] holds. The main looper's clock
     * moves on with each frame, as time passes on a device, so what the app posts with a delay
     * (such as the message list's throttled commit) comes due.
     */
    private fun advanceUntil(condition: () -> Boolean) = compose.waitUntil(20_000) {
        val frameStart = compose.mainClock.currentTime
        compose.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(compose.mainClock.currentTime - frameStart))
        condition()
    }

    private fun waitFor(text: String) = advanceUntil { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    private fun <T : View> find(view: View, type: Class<T>): T? = view.takeIf(type::isInstance)?.let(type::cast)
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /** A finger drags the chat's message list down, towards older messages. */
    private fun dragMessagesDown() = scenario.onActivity { activity ->
        val list = find(activity.window.decorView, RecyclerView::class.java)!!
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, step: Int) = list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16L, action, 100f, 100f + step * 40f, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 10)
    }

    /** Plays the browser: the issuer's authorize page redirects to the app's callback. */
    private fun signInThroughTheBrowser() {
        compose.onNodeWithText("登录").performClick()
        var browser: WebView? = null
        advanceUntil {
            scenario.onActivity { browser = find(it.window.decorView, WebView::class.java) }
            browser?.let { shadowOf(it).lastLoadedUrl } != null
        }
        val webView = browser!!
        val http = OkHttpClient.Builder().followRedirects(false).build()
        val callback = http.newCall(Request.Builder().url(shadowOf(webView).lastLoadedUrl).build()).execute().use { it.header("Location")!! }
        scenario.onActivity { shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, callback) }
    }

    private fun typePairCode(code: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("连接").performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Another client of the computer makes a session in the project: m0 to m30 and their replies, more than a page. */
    private fun sessionFromAnotherClient() = runBlocking {
        val client = RcpClient(Json.encodeToString(QrContent.serializer(), QrContent(computer.relayUrl, "another-client", computer.hostPublicKey)))
        client.connect()
        val session = client.sessionCreateAndSubmit("m0", endpointId = computer.endpointId, projectId = "stand-in-project").session
        val last = (1..30).map { client.submit(session.id, "m$it", "c$it") }.last()
        client.events.first { it is RcpEvent.RunEnded && it.runId == last.runId }
        client.disconnect()
    }

    private fun top(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().minOf { it.boundsInWindow.top }

    @Test
    fun signInPairStartASessionAndChat() {
        sessionFromAnotherClient()
        launch()
        waitFor("登录区域")
        signInThroughTheBrowser()
        // Signed in with no computer yet: the home offers pairing.
        waitFor("连接你的电脑")
        compose.onNodeWithText("连接").assertIsNotEnabled()
        typePairCode("dimremote://pair")
        waitFor("请输入有效的配对码")
        typePairCode("000000")
        waitFor("配对码无效或已过期，请在电脑端重新生成")
        typePairCode(cloud.pairCode)
        waitFor("Stand-in computer")
        // The project shows once its sessions have loaded.
        waitFor("project")
        compose.onNodeWithText("project").performSemanticsAction(SemanticsActions.OnClick)
        // The manager lists the other client's session; it opens with its latest page in order.
        waitFor("m0")
        compose.onNodeWithText("m0").performSemanticsAction(SemanticsActions.OnClick)
        advanceUntil { compose.onAllNodesWithText("m29").fetchSemanticsNodes().size == 2 }
        check(top("m28") < top("m29"))
        // At the top of the list the older page loads.
        advanceUntil {
            dragMessagesDown()
            compose.onAllNodesWithText("m1").fetchSemanticsNodes().isNotEmpty()
        }
        backToProject()
        // A first message from the project's composer creates the session and opens its chat,
        // which begins listening after the reply's first words went out.
        send(FIRST)
        waitFor("输入消息…")
        // The stand-in streams the message back: once the run has ended, the whole reply stands
        // under the user's message.
        advanceUntil {
            compose.onAllNodesWithText(FIRST).fetchSemanticsNodes().size >= 2 &&
                compose.onAllNodesWithText("处理中", substring = true).fetchSemanticsNodes().isEmpty()
        }
        // The home's composer stays composed under the chat: the chat's is the last of each.
        compose.onAllNodesWithContentDescription("发送消息").onLast().assertIsNotEnabled()
        // Math in a reply is drawn as an image, laid out in place of its whole source.
        send("\$a^2+b^2=c^2\$")
        advanceUntil {
            compose.onAllNodesWithContentDescription("a^2+b^2=c^2", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        val reply = compose.onNodeWithContentDescription("a^2+b^2=c^2", useUnmergedTree = true).fetchSemanticsNode().parent!!
        val layouts = mutableListOf<TextLayoutResult>()
        reply.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val formula = layouts.single().layoutInput.placeholders.single()
        check(formula.start == 0 && formula.end == layouts.single().layoutInput.text.length)
        // A write asks permission; allowing it lets the turn go on to its reply.
        send("/write a.txt\nhi")
        waitFor("需要授权")
        compose.onNodeWithText("允许").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Wrote a.txt.")
        // A file over the upload limit, picked through the system picker, is refused on send.
        val big = java.io.File.createTempFile("big", ".bin").apply { deleteOnExit(); writeBytes(ByteArray(20 * 1024 * 1024 + 1)) }
        compose.onAllNodesWithContentDescription("添加附件").onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("文件")
        compose.onNodeWithText("文件").performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeByFrame()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(big)))
        }
        waitFor("${big.name} ✕")
        send("big")
        waitFor("发送失败: Attachment exceeds 20 MB")
        // Back on the project, its session row opens the chat again, and from there its settings.
        backToProject()
        compose.onNodeWithText(FIRST.take(40)).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("输入消息…")
        compose.onNodeWithContentDescription("会话设置").performSemanticsAction(SemanticsActions.OnClick)
        advanceUntil {
            compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().size == 1 && compose.onAllNodesWithText("默认权限").fetchSemanticsNodes().size == 1
        }
        // The model list stands below the fold; the frames only advance when asked.
        val settings = compose.onNode(hasScrollToNodeAction())
        settings.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        waitFor("echo-large")
        compose.onNodeWithText("echo-large").performSemanticsAction(SemanticsActions.OnClick)
        // The session had no model: once it is saved and read back, the current model row names it.
        settings.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, -10_000f) }
        waitFor("当前模型")
        compose.onAllNodesWithText("echo-large").onFirst().assertExists()
        // A new session whose first message writes a file asks permission in the chat it opens.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        backToProject()
        send("/write b.txt\nhi")
        waitFor("需要授权")
        // Once the computer is closed, the project reads offline after a pull to refresh.
        computer.close()
        backToProject()
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performTouchInput { swipeDown() }
        waitFor("电脑已离线，暂时无法打开此工作空间")
    }

    /** Back from a chat to its project, once the chat and its composer have slid out. */
    private fun backToProject() {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        advanceUntil {
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 &&
                compose.onAllNodesWithText("在此工作空间开始新会话…").fetchSemanticsNodes().size == 1 &&
                compose.onAllNodesWithText("输入消息…").fetchSemanticsNodes().isEmpty()
        }
    }

    private fun send(text: String) {
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(text)
        compose.mainClock.advanceTimeByFrame()
        compose.onAllNodesWithContentDescription("发送消息").onLast().performSemanticsAction(SemanticsActions.OnClick)
    }
}
