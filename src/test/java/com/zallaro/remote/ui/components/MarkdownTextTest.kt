/*
 * Composes MarkdownText inside DimTheme and DimToastHost and inspects the semantics tree: the
 * heading's text, the code block's span colours from LightDimColors, table cells and task items
 * exposed as content and state descriptions, and inline math once drawn. highlightCode and
 * renderMath are also called directly, without composition. The copy test stops the compose clock
 * so the toast's appearance and its removal are stepped by hand.
 */
package com.zallaro.remote.ui.components

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zallaro.remote.createManifestProviders
import com.zallaro.remote.ui.theme.DimTheme
import com.zallaro.remote.ui.theme.LightDimColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN", application = Application::class)
class MarkdownTextTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun startProviders() = createManifestProviders()

    /**
     * trimIndent drops the shared indentation so fences, table rows and task items start at column
     * zero, where Markdown recognises them.
     */
    private val message = """
        # Release plan

        ```kotlin
        fun greet(name: String) = "hi"
        ```

        | Step | Owner |
        | --- | --- |
        | Build | Ada |

        - [x] compile
        - [ ] ship

        Energy is ${'$'}E = mc^2${'$'} today.
    """.trimIndent()

    @Test
    fun messageRendersHeadingHighlightedCodeTableTasksAndMath() {
        compose.setContent {
            DimTheme(darkTheme = false) { DimToastHost { MarkdownText(message, LightDimColors.foreground) } }
        }
        compose.onNodeWithText("Release plan").assertExists()

        val code = compose.onNode(hasText("fun greet", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first()
        // first throws if no span covers exactly fun, so a missing keyword highlight fails here
        // before the colour check.
        val keyword = code.spanStyles.first { code.text.substring(it.start, it.end) == "fun" }
        assertEquals(LightDimColors.primary, keyword.item.color)
        assertTrue(code.spanStyles.any { code.text.substring(it.start, it.end) == "\"hi\"" && it.item.color == LightDimColors.success })

        // The unmerged tree is searched so the cell's own node, not a merged ancestor, must carry
        // this description.
        compose.onNodeWithContentDescription("Owner: Ada", useUnmergedTree = true).assertExists()
        val tasks = hasContentDescription("任务状态")
        compose.onNode(tasks and SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "已完成"), true).assertExists()
        compose.onNode(tasks and SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "未完成"), true).assertExists()

        // The formula shows as a rendered bitmap inside the paragraph once it is drawn.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithContentDescription("E = mc^2", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        val math = renderMath(MathBitmapKey("E = mc^2", false, android.graphics.Color.BLACK, 40f.toBits()))
        assertTrue(math.bitmap.width > 0 && math.bitmap.height > 0)
    }

    /** In shell code a glob after a slash starts no comment that would hide what follows. */
    @Test
    fun shellCodeAfterAGlobIsStillHighlighted() {
        val code = "ls /*.txt\necho \"hi\""
        val spans = highlightCode(code, "sh")
        assertTrue(spans.any { code.substring(it.start, it.end) == "\"hi\"" && it.kind == CodeTokenKind.STRING })
    }

    @Test
    fun copyingCodeShowsAToastThatGoesAway() {
        compose.setContent {
            DimTheme(darkTheme = false) { DimToastHost { MarkdownText("```\nls -la\n```", Color.Black) } }
        }
        // With autoAdvance off, the clock moves only when the test advances it, so the toast
        // cannot time out unseen.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("复制").performClick()
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("已复制代码").assertExists()
        // The toast exists one frame after the click and is gone 3,000 ms later.
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("已复制代码").assertDoesNotExist()
    }
}
