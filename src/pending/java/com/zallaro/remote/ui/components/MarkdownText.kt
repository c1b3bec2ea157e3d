package com.zallaro.remote.ui.components

import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallaro.remote.ui.theme.DimTheme
import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.node.Node
import org.commonmark.parser.Parser

private const val MARKDOWN_RENDER_CACHE_ENTRIES = 24
private const val MARKDOWN_STREAM_PARSE_INTERVAL_MS = 50L
private const val URL_TAG = "URL"

/**
 * A single parser is shared by all renders. Changing this extension list changes which syntax,
 * such as tables, strikethrough, task items and autolinks, becomes nodes.
 */
private val parser: Parser = Parser
    .builder()
    .extensions(
        listOf(
            TablesExtension.create(),
            StrikethroughExtension.create(),
            TaskListItemsExtension.create(),
            AutolinkExtension.create(),
        )
    )
    .build()

/**
 * Both caches are keyed by the whole source string and hold at most 24 entries each. A streamed
 * message that changes every frame therefore keeps evicting older entries.
 */
private val preparedMarkdownCache = LruCache<String, PreparedMarkdownMath>(MARKDOWN_RENDER_CACHE_ENTRIES)
private val parsedMarkdownCache = LruCache<String, Node>(MARKDOWN_RENDER_CACHE_ENTRIES)

private val MONO = SpanStyle(fontFamily = FontFamily.Monospace)

/**
 * Lookup and put are separate calls, so two concurrent misses may both compute, and the last put
 * wins.
 */
private fun prepareMarkdownMathCached(source: String): PreparedMarkdownMath =
    preparedMarkdownCache[source] ?: prepareMarkdownMath(source).also { preparedMarkdownCache.put(source, it) }

/**
 * The cached Node is handed to every caller with the same source, so renderers must not modify the
 * tree.
 */
private fun parseMarkdownCached(source: String): Node =
    parsedMarkdownCache[source] ?: parser.parse(source).also { parsedMarkdownCache.put(source, it) }

private data class MarkdownRenderStyle(
    val textColor: Color,
    val blockQuoteTextColor: Color,
    val blockQuoteLineColor: Color,
    val linkColor: Color,
    val inlineCodeBg: Color,
    val bodyStyle: TextStyle,
    val blockQuoteStyle: TextStyle,
    val blockQuoteBoldStyle: TextStyle,
    val monoStyle: TextStyle,
    val monoBoldStyle: TextStyle,
    val headingStyles: List<TextStyle>,
    val blockSpacing: Dp,
    val inlineRunSpacing: Dp,
    // One entry per heading level, 1 through 6
    val headingSpacings: List<Dp>,
    val listMarkerWidth: Dp,
    val listMarkerGap: Dp,
    val listIndentBase: Dp,
    val listIndentStep: Dp,
    val listItemVerticalGap: Dp,
    val listHangingIndent: Dp,
    val listBlockVerticalPadding: Dp,
    val listNestedTopPadding: Dp,
    val listMarkerVerticalOffset: Dp,
    val blockQuoteShift: Dp,
    val blockQuoteLineWidth: Dp,
    val blockQuoteLineGap: Dp,
    val blockQuoteVerticalGap: Dp,
    val codeShape: Shape,
    val scrollbarAreaShape: Shape,
    val codeHeaderBg: Color,
    val codeBlockBg: Color,
    val codeBorder: Color,
    val scrollbarBorder: Color,
    val scrollbarIndicator: Color,
    val scrollbarIndicatorTrack: Color,
    val scrollbarThickness: Dp,
    val scrollbarTrackInset: Dp,
    val codePreviewMaxHeight: Dp,
    val codeScrollMaxHeight: Dp,
    val codeScrollMinHeight: Dp,
    val codeContentPadding: Dp,
    val codeHighlight: CodeHighlightPalette,
)

@Composable
private fun rememberMarkdownRenderStyle(textColor: Color): MarkdownRenderStyle {
    val colors = DimTheme.colors
    val type = DimTheme.type
    val spacing = DimTheme.spacing
    val shapes = DimTheme.shapes
    /**
     * The theme values are read outside remember and used as keys, so a theme change or a new text
     * colour rebuilds the style.
     */
    return remember(colors, type, spacing, shapes, textColor) {
        // For example, a border alpha of 1.0 gives 0.55 here, and the scrollbar border below gets
        // 0.55 × 0.72 ≈ 0.40.
        val softDivider = colors.border.copy(alpha = colors.border.alpha * 0.55f)
        // headingStyles and headingSpacings each hold six entries, indexed by heading level minus
        // one.
        MarkdownRenderStyle(
            textColor = textColor,
            blockQuoteTextColor = colors.contentSecondary,
            blockQuoteLineColor = colors.mutedForeground,
            linkColor = colors.link.copy(alpha = colors.link.alpha * 0.88f),
            inlineCodeBg = colors.surfaceAlt.copy(alpha = 0.46f),
            bodyStyle = type.body.copy(fontSize = 16.sp, lineHeight = 25.sp),
            blockQuoteStyle = type.caption.copy(lineHeight = 19.sp),
            blockQuoteBoldStyle = type.caption.copy(lineHeight = 19.sp, fontWeight = FontWeight.SemiBold),
            monoStyle = type.mono.copy(lineHeight = 20.sp),
            monoBoldStyle = type.mono.copy(lineHeight = 20.sp, fontWeight = FontWeight.Medium),
            headingStyles = (1..6).map { level -> markdownHeadingStyle(level, type) },
            blockSpacing = spacing.lg,
            inlineRunSpacing = spacing.lg,
            headingSpacings = listOf(
                spacing.xl,
                spacing.lg + spacing.xs,
                spacing.lg,
                spacing.lg,
                spacing.lg,
                spacing.lg,
            ),
            listMarkerWidth = 10.dp,
            listMarkerGap = spacing.xs,
            listIndentBase = 10.dp,
            listIndentStep = 14.dp,
            listItemVerticalGap = 6.dp,
            listHangingIndent = 22.dp,
            listBlockVerticalPadding = 9.dp,
            listNestedTopPadding = 5.dp,
            listMarkerVerticalOffset = 3.dp,
            blockQuoteShift = 16.dp,
            blockQuoteLineWidth = 1.dp,
            blockQuoteLineGap = 11.dp,
            blockQuoteVerticalGap = spacing.md,
            codeShape = shapes.md,
            scrollbarAreaShape = shapes.sm,
            codeHeaderBg = colors.surfaceAlt,
            codeBlockBg = colors.surface,
            codeBorder = softDivider,
            scrollbarBorder = softDivider.copy(alpha = softDivider.alpha * 0.72f),
            scrollbarIndicator = colors.primary,
            scrollbarIndicatorTrack = colors.primaryForeground,
            scrollbarThickness = 3.dp,
            scrollbarTrackInset = 0.5.dp,
            codePreviewMaxHeight = 88.dp,
            codeScrollMaxHeight = 260.dp,
            codeScrollMinHeight = 48.dp,
            codeContentPadding = 14.dp,
            codeHighlight = CodeHighlightPalette(
                keyword = colors.primary,
                string = colors.success,
                number = colors.warning,
                comment = colors.mutedForeground,
                preprocessor = colors.warning,
                name = colors.foreground,
                punctuation = colors.contentSecondary,
                tag = colors.mutedForeground,
                attributeName = colors.mutedForeground,
                diffInsert = colors.success,
                diffDelete = colors.destructive,
            ),
        )
    }
}

/**
 * Only a pure append to the already parsed text is throttled. A shorter or diverging string
 * applies at once, and an identical one returns false.
 */
fun shouldApplyMarkdownWithoutThrottle(markdown: String, parsedMarkdown: String): Boolean =
    markdown.length < parsedMarkdown.length || !markdown.startsWith(parsedMarkdown)

// Milliseconds left until the next streamed parse is due, rounded up
fun markdownThrottleDelayMillis(nowNanos: Long, lastCommitNanos: Long): Long {
    val elapsedNanos = nowNanos - lastCommitNanos
    // Example with the 50 ms interval: 12,300,000 ns elapsed leaves 37,700,000 ns. Once the
    // interval has passed, the result clamps to zero.
    val remainingNanos = (MARKDOWN_STREAM_PARSE_INTERVAL_MS * 1_000_000L - elapsedNanos).coerceAtLeast(0L)
    // Adding 999,999 before dividing rounds up, so 37,700,000 ns becomes 38 ms rather than 37. A
    // wait that ends early would just schedule one more delay.
    return (remainingNanos + 999_999L) / 1_000_000L
}
