/*
 * Drives AccountScreen in the zh-rCN locale, so the clicks and checks use its Chinese strings.
 * show saves a signed-in session and waits for the plan to load. awaitText advances the main
 * looper by hand, and click scrolls a node into view where it can before tapping it. The tests
 * cover the loaded account view, a window reset, a reset made during a held refresh, and signing
 * out.
 */
package com.zallaro.remote.settings

import android.app.Application
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.signInToStandIn
import com.zallaro.remote.data.remote.stopStandIn
import com.zallaro.remote.stubs.CloudStandIn
import com.zallaro.remote.ui.theme.DimTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account screen against the cloud stand-in, signed in as the app signs in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN", application = Application::class)
class AccountScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cloud = CloudStandIn(relayUrl = "ws://127.0.0.1:1", hostPublicKey = "unused").start()
    private var openedRemote = false

    @Before
    fun show() {
        // Saved before setContent, so the screen starts signed in.
        RemoteAuthStore.get(app).save(runBlocking { signInToStandIn(cloud) })
        compose.setContent {
            DimTheme(darkTheme = false) { AccountScreen(onBack = {}, onOpenRemote = { openedRemote = true }) }
        }
        awaitText("Stand-in plan")
    }

    @After
    fun stop() {
        RemoteAuthStore.get(app).clear()
        stopStandIn(cloud)
    }

    /** The view models resume on the main looper, which Robolectric runs only when idled. */
    private fun awaitText(text: String) {
        // Polls every 10 ms for up to 10 s, idling the main looper between checks; once the
        // deadline passes, check throws naming the missing text.
        val deadline = System.currentTimeMillis() + 10_000
        while (compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "no \"$text\"" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun click(text: String) {
        val node = compose.onAllNodesWithText(text)[0]
        // performScrollTo throws for a node outside any scrollable container; runCatching lets the
        // click go ahead anyway.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    @Test
    fun planUsageCreditsInviteAndThePlanPage() {
        compose.onNodeWithText("待付款").assertExists()
        compose.onNodeWithText("额度用量").assertExists()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        click("复制邀请码")
        // Both the invite code and the invite link are built from the referral code STANDIN1, and
        // the link also uses the cloud's base URL.
        assertEquals("STANDIN1", clipboard.primaryClip?.getItemAt(0)?.text.toString())
        click("复制邀请链接")
        assertEquals("${cloud.baseUrl}/register?aff=STANDIN1", clipboard.primaryClip?.getItemAt(0)?.text.toString())
        click("查看套餐")
        // The plan page opens as an activity whose data is the console subscription URL.
        assertEquals("${cloud.baseUrl}/console/subscription", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun aWindowResetIsApplied() {
        compose.onNodeWithText("可用 1 次", substring = true).assertExists()
        click("使用")
        awaitText("应用重置")
        click("应用重置")
        awaitText("重置已生效")
        compose.onNodeWithText("可用 1 次", substring = true).assertDoesNotExist()
    }

    /** A reset that lands while a refresh is held drops that refresh's result, and ends it too. */
    @Test
    fun aResetDuringARefreshLeavesRefreshAvailable() {
        click("使用")
        awaitText("应用重置")
        // A manual refresh is held for a second of the main looper's clock, which stands still here.
        click("刷新")
        click("应用重置")
        awaitText("重置已生效")
        // Advances the looper clock past the one-second hold; the refresh button must be enabled
        // again after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        compose.onNodeWithText("刷新").assertIsEnabled()
    }

    @Test
    fun signingOutClearsTheSessionAndLeadsHome() {
        click("退出登录")
        click("退出")
        assertNull(RemoteAuthStore.get(app).load())
        assertTrue(openedRemote)
    }
}
