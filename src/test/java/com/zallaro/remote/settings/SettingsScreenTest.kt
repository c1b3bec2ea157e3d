package com.zallaro.remote.settings

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.zallaro.remote.data.SessionRepository
import com.zallaro.remote.data.db.AppDatabase
import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.data.settings.AppLanguage
import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.data.settings.SettingsStore
import com.zallaro.remote.data.settings.ThemeMode
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.ui.i18n.ProvideAppLanguage
import com.zallaro.remote.ui.theme.DimTheme
import com.zallaro.remote.upgrade.clearFileProviderCache
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings screen's jobs, with the theme and language wrappers that MainActivity sets. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN", application = Application::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = SettingsStore.get(app)

    @Before
    fun show() {
        compose.setContent {
            val theme by store.themeMode.collectAsStateWithLifecycle(ThemeMode.SYSTEM)
            val language by store.appLanguage.collectAsStateWithLifecycle(AppLanguage.SYSTEM)
            ProvideAppLanguage(language) {
                DimTheme(darkTheme = theme == ThemeMode.DARK) {
                    // Built here: the default factory's application may be an earlier test's.
                    SettingsScreen({}, {}, {}, {}, viewModel = viewModel { SettingsViewModel(app) })
                }
            }
        }
    }

    /** The store outlives a test in this process: the next one starts from the defaults. */
    @After
    fun reset() = runBlocking {
        store.setThemeMode(ThemeMode.SYSTEM)
        store.setAppLanguage(AppLanguage.SYSTEM)
    }

    private fun click(text: String) {
        val node = compose.onNodeWithText(text)
        // Rows of the settings column scroll into view; sheets and dialogs don't scroll.
        runCatching { node.performScrollTo() }
        node.performClick()
        settle()
    }

    /** View-model work resumes on the main looper, which Robolectric runs only when idled. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    /** Activity starts are recorded on the main looper; the log export first runs in the background. */
    private fun startedActivity(): Intent {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            check(System.currentTimeMillis() < deadline) { "no activity started" }
            Thread.sleep(10)
        }
    }

    @Test
    fun themeAndLanguageFollowTheChoice() = runBlocking<Unit> {
        click("主题")
        click("深色")
        assertEquals(ThemeMode.DARK, store.themeMode.first())
        compose.onNodeWithText("深色").assertExists()

        click("语言")
        click("English")
        assertEquals(AppLanguage.ENGLISH, store.appLanguage.first())
        compose.onNodeWithText("Language").assertExists()
    }

    @Test
    fun diagnosticsShowTheLinkAndTheManagerAddress() {
        click("连接诊断")
        compose.onNodeWithText("服务地址").assertExists()
        assertEquals(2, compose.onAllNodesWithText(RemoteConfig.manager.baseUrl).fetchSemanticsNodes().size)
    }

    @Test
    fun backgroundRunningAsksTheSystem() {
        // The notification row tells whether the permission is allowed; a test app is not.
        compose.onNodeWithText("未允许").assertExists()
        click("电池优化")
        compose.onNodeWithText("请在系统设置中允许后台运行").assertExists()
        val action = startedActivity().action
        assertTrue(action, action in setOf(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        ))
    }

    @Test
    fun clearingTheCacheEmptiesTheStoredSessions() = runBlocking<Unit> {
        val repository = SessionRepository.get(AppDatabase.get(app))
        repository.onEvent(RcpEvent.RunStarted("r1", sessionId = "s1"), "e1", "c1", "p1")
        assertTrue(repository.sessions().first().isNotEmpty())
        click("清除本地缓存")
        click("清除")
        compose.onNodeWithText("本地缓存已清除").assertExists()
        assertTrue(repository.sessions().first().isEmpty())
    }

    @Test
    fun logsAreSharedThroughTheFileProviderAndCleared() {
        // The logger and FileProvider's path cache outlive an earlier test's application and its
        // files: start them afresh, as a new process would.
        AppLogger::class.java.getDeclaredField("store").apply { isAccessible = true }.set(AppLogger, null)
        clearFileProviderCache()
        click("导出诊断日志")
        click("导出日志")
        val chooser = startedActivity()
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        compose.onNodeWithText("日志已导出").assertExists()

        click("导出诊断日志")
        click("清除日志")
        compose.onNodeWithText("诊断日志已清除").assertExists()
    }
}
