/*
 * Renders a markdown string as Compose UI. The text is first split by prepareMarkdownMath into
 * markdown parts and display-math parts. Each markdown part is parsed by one shared commonmark
 * parser, and its top-level nodes are sent to per-block composables, whose inline content is
 * flattened into AnnotatedStrings carrying "URL" annotations that MdParagraph turns into tap
 * targets. While the input only grows by appending, commits of new text are throttled to one per
 * 50 ms interval, and any other change is committed at once. Math splits and parse trees are kept
 * in two process-wide LRU caches keyed by source text, and a theme-derived MarkdownRenderStyle
 * supplies every colour and size.
 */
package com.zallaro.remote.ui.components

import android.os.SystemClock
import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import com.zallaro.remote.ui.theme.DimType
import java.util.Locale
import kotlinx.coroutines.delay
import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.task.list.items.TaskListItemMarker
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/**
 * Each of the two LRU caches holds at most this many entries; LruCache counts every entry as 1 by
 * default, so a long document weighs the same as a short one.
 */
private const val MARKDOWN_RENDER_CACHE_ENTRIES = 24
/**
 * Minimum time between two streamed commits in MarkdownText; markdownThrottleDelayMillis scales it
 * to nanoseconds to compare with SystemClock.elapsedRealtimeNanos.
 */
private const val MARKDOWN_STREAM_PARSE_INTERVAL_MS = 50L
private const val URL_TAG = "URL"

/**
 * Built once and reused by every parseMarkdownCached miss; the extension list decides which node
 * types (TableBlock, Strikethrough, TaskListItemMarker, autolinked Link) can appear in the trees
 * the renderers below switch on.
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
 * Keyed by the whole committed text, so any edit is a miss; during streaming each commit adds a
 * new key and older prefixes fall out in least-recently-used order.
 */
private val preparedMarkdownCache = LruCache<String, PreparedMarkdownMath>(MARKDOWN_RENDER_CACHE_ENTRIES)
/**
 * Keyed by each markdown part's source; a hit returns the same Node instance, and the renderers in
 * this file only read that tree, never change it.
 */
private val parsedMarkdownCache = LruCache<String, Node>(MARKDOWN_RENDER_CACHE_ENTRIES)

/**
 * Base span for inline code; markdownInlinePalette adds colour, weight and background on a copy.
 */
private val MONO = SpanStyle(fontFamily = FontFamily.Monospace)

/**
 * On a hit the stored value is returned and marked recently used; on a miss the value is computed,
 * stored, then returned. Lookup and store are separate calls, so two simultaneous misses can each
 * compute the value.
 */
private fun prepareMarkdownMathCached(source: String): PreparedMarkdownMath =
    preparedMarkdownCache[source] ?: prepareMarkdownMath(source).also { preparedMarkdownCache.put(source, it) }

/**
 * Same read-or-compute-and-store pattern as prepareMarkdownMathCached, applied to parse trees.
 */
private fun parseMarkdownCached(source: String): Node =
    parsedMarkdownCache[source] ?: parser.parse(source).also { parsedMarkdownCache.put(source, it) }

@Composable
private fun rememberMarkdownRenderStyle(textColor: Color): MarkdownRenderStyle {
    val colors = DimTheme.colors
    val type = DimTheme.type
    val spacing = DimTheme.spacing
    val shapes = DimTheme.shapes
    // Rebuilt only when a theme group or the text colour changes by equality; otherwise the same
    // style object is returned, which keeps later remember keys such as style.body and style.table
    // stable.
    return remember(colors, type, spacing, shapes, textColor) {
        // For example, a border alpha of 1.0 gives 0.55 here, and the separator below gets
        // 0.55 × 0.72 ≈ 0.40.
        val softDivider = colors.border.copy(alpha = colors.border.alpha * 0.55f)
        // headings and headingBefore each hold six entries, indexed by heading level minus
        // one.
        MarkdownRenderStyle(
            foreground = textColor,
            secondaryForeground = colors.contentSecondary,
            mutedForeground = colors.mutedForeground,
            link = colors.link.copy(alpha = colors.link.alpha * 0.88f),
            inlineCodeBackground = colors.surfaceAlt.copy(alpha = 0.46f),
            body = type.body.copy(fontSize = 16.sp, lineHeight = 25.sp),
            table = type.caption.copy(lineHeight = 19.sp),
            tableHeader = type.caption.copy(lineHeight = 19.sp, fontWeight = FontWeight.SemiBold),
            code = type.mono.copy(lineHeight = 20.sp),
            codeLabel = type.mono.copy(lineHeight = 20.sp, fontWeight = FontWeight.Medium),
            headings = (1..6).map { level -> markdownHeadingStyle(level, type) },
            blockGap = spacing.lg,
            containerGap = spacing.lg,
            headingBefore = listOf(
                spacing.xl,
                spacing.lg + spacing.xs,
                spacing.lg,
                spacing.lg,
                spacing.lg,
                spacing.lg,
            ),
            headingAfter = spacing.sm,
            compactGap = spacing.xs,
            listItemGap = 6.dp,
            nestedIndent = 14.dp,
            markerGap = spacing.xs,
            markerMinWidth = 22.dp,
            bulletTopPadding = 9.dp,
            bulletSize = 6.dp,
            checkboxTopPadding = 5.dp,
            checkboxSize = 16.dp,
            checkboxBorderWidth = 1.dp,
            checkIconSize = 12.dp,
            containerPadding = spacing.md,
            containerShape = shapes.md,
            smallShape = shapes.sm,
            surfaceBody = colors.surface,
            surfaceHeader = colors.surfaceAlt,
            border = softDivider,
            separator = softDivider.copy(alpha = softDivider.alpha * 0.72f),
            accent = colors.primary,
            accentForeground = colors.primaryForeground,
            accentBarWidth = 3.dp,
            borderWidth = 0.5.dp,
            minTableColumnWidth = 48.dp,
            maxTableColumnWidth = 260.dp,
            copyControlHeight = 32.dp,
            copyIconSize = 14.dp,
            codeHighlight = CodeHighlightPalette(
                keyword = colors.primary,
                string = colors.success,
                number = colors.warning,
                comment = colors.mutedForeground,
                type = colors.warning,
                function = colors.foreground,
                property = colors.mutedForeground,
                operator = colors.mutedForeground,
                punctuation = colors.contentSecondary,
                diffAdd = colors.success,
                diffRemove = colors.destructive,
            ),
        )
    }
}

/**
 * True when the new text is not an append to the committed text, i.e. it is shorter or starts
 * differently. With "abc" committed: "abcd" gives false (throttled), "ab" gives true, "xbcd" gives
 * true. From an empty committed string any growth is an append and is throttled.
 */
fun shouldApplyMarkdownWithoutThrottle(markdown: String, parsedMarkdown: String): Boolean =
    markdown.length < parsedMarkdown.length || !markdown.startsWith(parsedMarkdown)

// Milliseconds left until the next streamed parse is due, rounded up
fun markdownThrottleDelayMillis(nowNanos: Long, lastCommitNanos: Long): Long {
    val elapsedNanos = nowNanos - lastCommitNanos
    // The interval is 50,000,000 ns; once more time than that has passed the difference goes
    // negative and is clamped to 0.
    val remainingNanos = (MARKDOWN_STREAM_PARSE_INTERVAL_MS * 1_000_000L - elapsedNanos).coerceAtLeast(0L)
    // Ceiling division: 30,000,000 ns left gives 30 ms, 30,000,001 ns gives 31 ms, 1 ns gives 1
    // ms, and only exactly 0 gives 0.
    return (remainingNanos + 999_999L) / 1_000_000L
}

// Renders markdown with throttled re-parsing and display math support.
@Composable
internal fun MarkdownText(
    markdown: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    val style = rememberMarkdownRenderStyle(color)
    // The effect reads this holder after its delay, so it commits the newest text rather than the
    // value it was launched with.
    val latestMarkdown by rememberUpdatedState(markdown)
    // The text actually parsed and drawn; it starts equal to the first input, so the first frame
    // shows content without waiting.
    var parsedMarkdown by remember { mutableStateOf(markdown) }
    // Monotonic timestamp of the last commit. Starting it at first composition means an append
    // arriving within 50 ms of it is already throttled.
    val lastCommitAt = remember { mutableLongStateOf(SystemClock.elapsedRealtimeNanos()) }

    // Each new input cancels the running effect, including a pending delay, and starts a new one.
    // Because the delay is measured from lastCommitAt rather than from the latest chunk, a steady
    // stream still commits every 50 ms: commit at 0 ms, chunk at 10 ms waits 40, chunk at 30 ms
    // restarts and waits 20, and at 50 ms the 30 ms text is committed.
    LaunchedEffect(markdown) {
        // Nothing to do when the input already matches the committed text, as on the first launch.
        if (markdown == parsedMarkdown) return@LaunchedEffect
        // Edits and replacements skip the throttle so they never show stale content for up to 50
        // ms.
        if (shouldApplyMarkdownWithoutThrottle(markdown, parsedMarkdown)) {
            parsedMarkdown = markdown
            lastCommitAt.longValue = SystemClock.elapsedRealtimeNanos()
            return@LaunchedEffect
        }

        val delayMillis = markdownThrottleDelayMillis(
            nowNanos = SystemClock.elapsedRealtimeNanos(),
            lastCommitNanos = lastCommitAt.longValue
        )
        // A zero delay means the interval has already passed, so the commit happens in this same
        // run.
        if (delayMillis > 0L) {
            delay(delayMillis)
        }
        // Compared again after suspending, since the committed text may already match the newest
        // input.
        if (latestMarkdown != parsedMarkdown) {
            parsedMarkdown = latestMarkdown
            lastCommitAt.longValue = SystemClock.elapsedRealtimeNanos()
        }
    }

    // Recomputed only when the committed text changes, not for each incoming chunk, and usually
    // served from the LRU cache.
    val preparedMath = remember(parsedMarkdown) { prepareMarkdownMathCached(parsedMarkdown) }
    // MdParagraph calls anywhere below read this map from LocalMarkdownInlineMath.current to
    // decide whether a paragraph needs the math layout.
    CompositionLocalProvider(LocalMarkdownInlineMath provides preparedMath.inlineMath) {
        Column(
            modifier,
            verticalArrangement = Arrangement.spacedBy(style.containerGap)
        ) {
            preparedMath.parts.forEach { part ->
                when (part) {
                    is MarkdownSourcePart.Markdown -> {
                        // This remember slot is positional within the loop, so when parts shift
                        // the key no longer matches and the lookup runs again; the parse cache
                        // normally returns the existing tree instead of re-parsing.
                        val node = remember(part.source) { parseMarkdownCached(part.source) }
                        MarkdownBlocks(root = node, style = style)
                    }
                    is MarkdownSourcePart.DisplayMath -> MarkdownDisplayMath(part.latex, part.raw, color)
                    else -> Unit
                }
            }
        }
    }
}

@Composable
private fun MarkdownBlocks(
    root: Node,
    style: MarkdownRenderStyle,
    modifier: Modifier = Modifier,
    contentColor: Color = style.foreground,
) {
    // commonmark links siblings through next, so the top-level blocks are collected by walking
    // firstChild then next, once per root.
    val blocks = remember(root) {
        buildList {
            var child = root.firstChild
            while (child != null) {
                add(child)
                child = child.next
            }
        }
    }
    // No arrangement spacing here, because each block's own top padding from markdownSpacingBefore
    // supplies the gap.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        blocks.forEachIndexed { index, block ->
            Box(
                modifier = Modifier.padding(top = markdownSpacingBefore(blocks, index, style)),
            ) {
                MarkdownBlock(block, style, contentColor)
            }
        }
    }
}

/**
 * Rules are checked in order, so a heading always gets headingBefore even after a code block, and
 * a code block after a heading gets headingAfter. Paragraph then BulletList gives containerGap;
 * Paragraph then Paragraph gives blockGap; the first block gets 0.
 */
private fun markdownSpacingBefore(blocks: List<Node>, index: Int, style: MarkdownRenderStyle): Dp {
    if (index == 0) return 0.dp
    val block = blocks[index]
    val previous = blocks[index - 1]
    return when {
        // Level 1 maps to index 0; coerceIn keeps levels outside 1..6 inside the six-entry list.
        block is Heading -> style.headingBefore[(block.level - 1).coerceIn(0, style.headingBefore.lastIndex)]
        previous is Heading -> style.headingAfter
        block is ThematicBreak || previous is ThematicBreak -> style.containerGap
        isSpaciousMarkdownBlock(block) || isSpaciousMarkdownBlock(previous) -> style.containerGap
        else -> style.blockGap
    }
}

/**
 * Boxed and list blocks get the larger containerGap on both sides instead of blockGap.
 */
private fun isSpaciousMarkdownBlock(block: Node): Boolean =
    block is FencedCodeBlock ||
        block is IndentedCodeBlock ||
        block is BlockQuote ||
        block is BulletList ||
        block is OrderedList ||
        block is TableBlock

@Composable
private fun MarkdownBlock(block: Node, style: MarkdownRenderStyle, contentColor: Color) {
    // Rebuilt on each call; it only copies style values.
    val palette = markdownInlinePalette(style)
    when (block) {
        is Heading -> HeadingBlock(
            text = inlineMd(block, palette),
            level = block.level,
            style = style,
            contentColor = contentColor,
        )
        is Paragraph -> MdParagraph(inlineMd(block, palette), style.body, contentColor)
        is FencedCodeBlock -> {
            // trimEnd drops the trailing newline and spaces in the literal so the block has no
            // empty last line, and the copy button copies this trimmed text.
            val code = block.literal.trimEnd()
            val header = codeInfoLabel(block.info)
            // Matched without regard to case using Locale.ROOT; the lambda passed to
            // MarkdownMermaidBlock renders the ordinary code block for the same source.
            if (header?.lowercase(Locale.ROOT) == "mermaid") {
                MarkdownMermaidBlock(code) {
                    CodeBlock(code, header, style)
                }
            } else {
                CodeBlock(code, header, style)
            }
        }
        is IndentedCodeBlock -> CodeBlock(block.literal.trimEnd(), null, style)
        is BlockQuote -> BlockQuoteBlock(block, style)
        is BulletList -> MdList(block, style, contentColor)
        is OrderedList -> MdList(block, style, contentColor)
        is TableBlock -> MdTable(block, style, contentColor)
        is ThematicBreak -> Spacer(Modifier.height(0.dp))
        else -> if (block.firstChild != null) {
            DimText(inlineMd(block, palette), style.body, contentColor)
        }
    }
}

@Composable
private fun HeadingBlock(text: AnnotatedString, level: Int, style: MarkdownRenderStyle, contentColor: Color) {
    DimText(text, style.heading(level), contentColor)
}

/**
 * Table block composable. It MEASURES each column's natural width from its rendered cell text
 * (single line, header rows in the header style) and sizes every column to fit its content,
 * clamped to the style's min/max column width. When the column widths sum to MORE than the
 * available width and the table has a header plus at least one body row, it RE-LAYS OUT as a
 * STACKED LIST via [MarkdownTableRecords]; otherwise it renders the column grid in a horizontal
 * scroller.
 */
@Composable
private fun MdTable(table: Node, style: MarkdownRenderStyle, contentColor: Color) {
    // Rows are gathered from every section: isHeader comes from whether the section is a
    // TableHead, and nodes that are not TableRow or TableCell are skipped.
    val palette = markdownInlinePalette(style)
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()

    // (isHeaderRow, cells) for every row of every section, in document order.
    val rows = ArrayList<Pair<Boolean, List<TableCell>>>()
    var section = table.firstChild
    while (section != null) {
        val isHeader = section is TableHead
        var row = section.firstChild
        while (row != null) {
            if (row is TableRow) {
                val cells = ArrayList<TableCell>()
                var cell = row.firstChild
                while (cell != null) {
                    if (cell is TableCell) {
                        cells.add(cell)
                    }
                    cell = cell.next
                }
                rows.add(isHeader to cells)
            }
            row = row.next
        }
        section = section.next
    }
    // A table with no rows renders nothing.
    if (rows.isEmpty()) return

    // The widest row sets the column count.
    val columns = rows.maxOf { it.second.size }
    // Short rows are padded with empty cells so every row has [columns] entries.
    val cellText: List<List<AnnotatedString>> = rows.map { (_, cells) ->
        (0 until columns).map { column ->
            cells.getOrNull(column)?.let { inlineMd(it, palette) } ?: AnnotatedString("")
        }
    }
    // Only the first header row supplies labels for cell descriptions and records; -1 means the
    // table has no head, and headers is then empty.
    val headerIndex = rows.indexOfFirst { it.first }
    val headers: List<String> =
        if (headerIndex >= 0) cellText[headerIndex].map { it.text } else emptyList()

    // Lists and AnnotatedString compare by value, so measurement reruns only when cell content,
    // styles or density change. A cell whose single-line width plus padding is under 48 dp is
    // widened to 48 dp; a 400 dp line is capped at 260 dp and wraps inside its grid cell.
    val colWidths: List<Dp> = remember(cellText, style.table, style.tableHeader, density) {
        (0 until columns).map { column ->
            val widest = cellText.indices.maxOf { rowIndex ->
                measurer.measure(
                    cellText[rowIndex][column],
                    style = if (rows[rowIndex].first) style.tableHeader else style.table,
                    softWrap = false,
                    maxLines = 1,
                ).size.width
            }
            (with(density) { widest.toDp() } + style.containerPadding * 2)
                .coerceIn(style.minTableColumnWidth, style.maxTableColumnWidth)
        }
    }
    // The column widths plus one border between each adjacent pair: three 100 dp columns give 300
    // + 2 × 0.5 = 301 dp; one column adds no border.
    val tableWidth = colWidths.fold(0.dp) { acc, width -> acc + width } +
        style.borderWidth * (columns - 1).coerceAtLeast(0)
    // Records need header labels and at least one body row, because MarkdownTableRecords skips
    // header rows.
    val canRenderRecords = headerIndex >= 0 && rows.any { !it.first }

    BoxWithConstraints {
        // maxWidth is the incoming constraint; a too-wide table without a head or body rows stays
        // a grid and scrolls horizontally.
        if (canRenderRecords && tableWidth > maxWidth) {
            MarkdownTableRecords(rows, cellText, headers, columns, style, contentColor)
        } else {
            Box(Modifier.horizontalScroll(rememberScrollState())) {
                MarkdownTableGrid(rows, cellText, headers, columns, colWidths, tableWidth, style, contentColor)
            }
        }
    }
}

// Draws a markdown table as a bordered column of rows, with separators between rows and
// between the cells of a row; each cell carries its own text and an accessibility description.
@Composable
private fun MarkdownTableGrid(
    rows: List<Pair<Boolean, List<TableCell>>>,
    cellText: List<List<AnnotatedString>>,
    headers: List<String>,
    columns: Int,
    colWidths: List<Dp>,
    tableWidth: Dp,
    style: MarkdownRenderStyle,
    contentColor: Color
) {
    // The fixed tableWidth lets the horizontal scroller around it scroll when the grid is wider
    // than the screen.
    Column(
        modifier = Modifier
            .width(tableWidth)
            .clip(style.containerShape)
            .background(style.surfaceBody)
            .border(style.borderWidth, style.border, style.containerShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A separator is drawn before every row except the first, so there is never a line at the
        // top or bottom edge.
        rows.forEachIndexed { rowIndex, (isHeader, cells) ->
            if (rowIndex > 0) {
                DimDivider(color = style.separator)
            }
            // IntrinsicSize.Min sets the row to its tallest cell, which lets the vertical
            // separators below fill that height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (isHeader) style.surfaceHeader else androidx.compose.ui.graphics.Color.Transparent)
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Every row draws the full column count; padded cells have no TableCell, so
                // getOrNull gives null and they align to the start.
                repeat(columns) { colIndex ->
                    if (colIndex > 0) {
                        Box(
                            modifier = Modifier
                                .width(style.borderWidth)
                                .fillMaxHeight()
                                .background(style.separator)
                        )
                    }
                    val alignment = cellAlignment(cells.getOrNull(colIndex))
                    Box(
                        modifier = Modifier
                            .width(colWidths[colIndex])
                            .semantics {
                                // Body cells are described with their column's header text, or
                                // with just their value when there is no head.
                                contentDescription =
                                    markdownTableCellDescription(
                                        value = cellText[rowIndex][colIndex].text,
                                        header = headers.getOrNull(colIndex) ?: "",
                                        isHeader = isHeader
                                    )
                            }
                            .padding(style.containerPadding),
                        contentAlignment = alignment
                    ) {
                        MdParagraph(
                            text = cellText[rowIndex][colIndex],
                            style = if (isHeader) style.tableHeader else style.table,
                            color = contentColor
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CodeBlock(code: String, language: String?, style: MarkdownRenderStyle) {
    // Toast state comes from a composition local, so the copy action needs a provider above this
    // composable.
    val toast = LocalDimToastState.current
    val clipboard = LocalClipboardManager.current
    val containerModifier = Modifier
        .fillMaxWidth()
        .clip(style.containerShape)
        .background(style.surfaceBody)
        .border(style.borderWidth, style.border, style.containerShape)

    Column(modifier = containerModifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(style.surfaceHeader)
                .padding(start = style.containerPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) takes the remaining width, pushing the hint and copy button to the end
            // and ellipsizing long labels.
            DimText(
                text = language ?: "code",
                style = style.codeLabel,
                color = style.mutedForeground,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The hint depends on a character-count estimate, not on measured width against the
            // screen.
            if (markdownCodeBlockNeedsHorizontalHint(code)) {
                DimText(
                    text = "↔",
                    style = style.codeLabel,
                    color = style.mutedForeground,
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        contentDescription = "可左右滑动查看代码"
                    },
                    maxLines = 1,
                )
            }
            CodeCopyButton(style, {
                // Copies the exact string passed in, without the highlighting spans.
                clipboard.setText(AnnotatedString(code))
                toast.show("已复制代码")
            })
        }
        // 标题栏与代码区之间的分隔线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(style.borderWidth)
                .background(style.separator),
        )
        // Each code block keeps its own horizontal scroll position, and long lines scroll instead
        // of wrapping.
        val codeScroll = rememberScrollState()
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(codeScroll)
                .padding(style.containerPadding),
        ) {
            // buildHighlightedCode returns the styled text, and style.foreground is the base
            // colour for characters it leaves unstyled.
            BasicText(
                text = buildHighlightedCode(code, language, style.codeHighlight),
                style = style.code.copy(color = style.foreground),
            )
        }
    }
}

/**
 * 代码块中是否有行的近似显示宽度超过阈值——决定是否显示 ↔ 提示。
 * 非 ASCII 字符计 2，其余计 1，制表符计 4。
 */
fun markdownCodeBlockNeedsHorizontalHint(code: String): Boolean {
    // Counted in the units described above, not pixels.
    val threshold = 34
    // lineSequence splits on \n, \r\n and \r; empty code yields one empty line and returns false.
    for (line in code.lineSequence()) {
        var width = 0
        // Iterates UTF-16 chars, so an emoji made of a surrogate pair counts 2 + 2 = 4. Example:
        // "\tfoo()" is 4 + 5 = 9, while 18 CJK characters count 36, which is over 34.
        for (ch in line) {
            width += when {
                ch == '\t' -> 4
                ch.code > 0x7F -> 2 // CJK / 全角 / emoji 近似双宽
                else -> 1
            }
        }
        if (width > threshold) return true
    }
    return false
}

@Composable
private fun CodeCopyButton(
    style: MarkdownRenderStyle,
    onClick: () -> Unit
) {
    // Remembered once per button; indication = null means the click shows no ripple.
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .height(style.copyControlHeight)
            .clip(style.smallShape)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = style.containerPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DimIcon(DimIcons.copy, tint = style.mutedForeground, size = style.copyIconSize)
        // The icon-to-label gap reuses listItemGap.
        Spacer(Modifier.width(style.listItemGap))
        DimText("复制", style.table, style.mutedForeground)
    }
}

// First word of a code block's info string, at most 24 characters.
private fun codeInfoLabel(info: String?): String? {
    // Leading and trailing spaces are trimmed and the first word is kept: "  kotlin title=x "
    // gives "kotlin". Null or blank info gives null, and CodeBlock then shows "code".
    val raw = info?.trim()?.split(Regex("\\s+"))?.firstOrNull()
        ?.takeIf { it.isNotBlank() }
        ?: return null
    // Names longer than 24 characters are cut to keep the header row short.
    return raw.take(24)
}

/**
 * Levels 1–5 have their own styles; every other value, including 6 and anything out of range, uses
 * the caption style.
 */
fun markdownHeadingStyle(level: Int, type: DimType): TextStyle =
    when (level) {
        1 -> type.title.copy(fontWeight = FontWeight.SemiBold, lineHeight = 30.sp)
        2 -> type.body.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 27.sp)
        3 -> type.headline.copy(lineHeight = 25.sp)
        4 -> type.body.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
        5 -> type.label.copy(fontWeight = FontWeight.Medium, lineHeight = 22.sp)
        else -> type.caption.copy(fontWeight = FontWeight.Medium, lineHeight = 20.sp)
    }

private fun markdownInlinePalette(
    style: MarkdownRenderStyle
): InlinePalette = InlinePalette(
    link = style.link,
    code = MONO.copy(
        color = style.foreground,
        fontWeight = FontWeight.Medium,
        background = style.inlineCodeBackground
    )
)

/**
 * Builds a fresh string from the node's inline children each time it is called.
 */
private fun inlineMd(parent: Node, palette: InlinePalette): AnnotatedString = buildAnnotatedString {
    appendInline(parent, palette)
}

/**
 * Recursive descent over inline children; nested withStyle calls stack, so bold wrapping italic
 * text ends up with both weight and italic.
 */
private fun AnnotatedString.Builder.appendInline(parent: Node, palette: InlinePalette) {
    var child = parent.firstChild
    while (child != null) {
        // A stable local lets the when branches smart-cast, since child is reassigned in the loop.
        val current: Node = child
        when (current) {
            is Text -> append(current.literal)
            is SoftLineBreak -> append('\n')
            is HardLineBreak -> append('\n')
            is Image -> withStyle(SpanStyle(color = palette.link, fontStyle = FontStyle.Italic)) {
                append(imageAlt(current))
            }
            is Link -> {
                val url = current.destination.orEmpty()
                // The annotation covers the whole link text, including nested styles, and pop()
                // after withStyle closes it. A null destination gives an empty URL.
                pushStringAnnotation("URL", url)
                withStyle(SpanStyle(color = palette.link, textDecoration = TextDecoration.Underline)) {
                    appendInline(current, palette)
                }
                pop()
            }
            is Strikethrough -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                appendInline(current, palette)
            }
            is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                appendInline(current, palette)
            }
            is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                appendInline(current, palette)
            }
            is Code -> withStyle(palette.code) {
                append(current.literal)
            }
            is TaskListItemMarker -> Unit
            else -> appendInline(current, palette)
        }
        child = current.next
    }
}

/**
 * Only direct Text children are read, so text inside emphasis within alt text is left out.
 */
private fun imageAlt(image: Node): String {
    val text = buildString {
        var child = image.firstChild
        while (child != null) {
            if (child is Text) append(child.literal)
            child = child.next
        }
    }
    // Blank alt text yields the short label; otherwise the alt text is placed inside the bracketed
    // label.
    return if (text.isBlank()) "[图片]" else "[图片: $text]"
}

@Composable
private fun MdParagraph(
    text: AnnotatedString,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Provided by MarkdownText; paragraphs inside table records, list items and quotes read the
    // same map.
    val mathMap = LocalMarkdownInlineMath.current

    // Paragraphs containing inline math are laid out by the math renderer.
    if (containsInlineMath(text.text, mathMap)) {
        MarkdownInlineMathParagraph(
            source = text.text,
            mathMap = mathMap,
            fontSize = style.fontSize,
            color = color,
            modifier = modifier,
        )
        return
    }

    // Text with no URL annotation skips tap handling and layout tracking.
    if (text.getStringAnnotations(tag = "URL", start = 0, end = text.length).isEmpty()) {
        DimText(text = text, style = style, color = color, modifier = modifier)
        return
    }

    val uriHandler = LocalUriHandler.current
    // Filled by onTextLayout and read at tap time to map a position to a character offset; before
    // the first layout it is null and taps are ignored.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val resolvedStyle = style.copy(color = color)

    // Taps on a link annotation open its URL.
    val resolvedModifier = modifier.pointerInput(text) {
        detectTapGestures(onTap = { position ->
            val layout = layoutResult.value
            if (layout != null) {
                val offset = layout.getOffsetForPosition(position)
                // Equal start and end return the annotations covering that offset. Any exception
                // from openUri is caught, so a URL that cannot be opened does nothing.
                text.getStringAnnotations(tag = "URL", start = offset, end = offset)
                    .firstOrNull()
                    ?.let { runCatching { uriHandler.openUri(it.item) } }
            }
        })
    }

    BasicText(
        text = text,
        modifier = resolvedModifier,
        style = resolvedStyle,
        onTextLayout = { layoutResult.value = it },
    )
}

/** Ordered or bullet list. */
@Composable
private fun MdList(
    node: org.commonmark.node.Node,
    style: MarkdownRenderStyle,
    contentColor: Color,
) {
    val isOrdered = node is OrderedList
    // markerStartNumber is the number the source list begins with; bullet lists get 1, which they
    // do not use.
    val startNumber = (node as? OrderedList)?.markerStartNumber ?: 1
    val items = remember(node) {
        buildList {
            var child = node.firstChild
            while (child != null) {
                if (child is ListItem) add(child)
                child = child.next
            }
        }
    }
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Bullets use the fixed minimum width. Ordered lists measure every "N." label and take the
    // widest plus markerGap, but never less than markerMinWidth, so all numbers right-align in one
    // column: starting at 9 with three items, "9.", "10." and "11." are measured. An empty list
    // measures 0 and falls back to the minimum.
    val markerMinWidth = remember(items.size, isOrdered, startNumber, density, style.body, style.markerGap) {
        if (!isOrdered) {
            style.markerMinWidth
        } else {
            val maxMarkerWidthPx = items.indices.maxOfOrNull { index ->
                val number = startNumber + index
                textMeasurer.measure(
                    text = "$number.",
                    style = style.body,
                    softWrap = false,
                    maxLines = 1,
                ).size.width
            } ?: 0
            (with(density) { maxMarkerWidthPx.toDp() } + style.markerGap)
                .coerceAtLeast(style.markerMinWidth)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(style.listItemGap)) {
        items.forEachIndexed { index, item ->
            MdListItem(
                item,
                style,
                contentColor,
                isOrdered,
                startNumber + index,
                markerMinWidth,
            )
        }
    }
}

@Composable
private fun MdListItem(
    item: org.commonmark.node.ListItem,
    style: MarkdownRenderStyle,
    contentColor: Color,
    ordered: Boolean,
    number: Int,
    markerWidth: Dp,
) {
    val palette = markdownInlinePalette(style)
    // The task-list extension prepends the checkbox marker to the item itself, before its leading
    // paragraph. An item without one falls back to a number or bullet.
    val taskMarker = item.firstChild as? TaskListItemMarker
    // All direct children of the item, the task marker included.
    val childNodes = remember(item) {
        buildList<Node> {
            var child = item.firstChild
            while (child != null) {
                add(child)
                child = child.next
            }
        }
    }
    // Nested lists are rendered below the item, indented; everything else sits beside the marker.
    val mainChildren = childNodes.filter { it !is org.commonmark.node.BulletList && it !is org.commonmark.node.OrderedList }
    val nestedChildren = childNodes.filter { it is org.commonmark.node.BulletList || it is org.commonmark.node.OrderedList }
    Column(verticalArrangement = Arrangement.spacedBy(style.listItemGap), horizontalAlignment = Alignment.Start) {
        // Merges the marker and the item's content into one accessibility node.
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.semantics(mergeDescendants = true) {}) {
            // A task marker takes precedence, so items in an ordered task list show a checkbox
            // instead of a number.
            if (taskMarker != null) {
                Box(
                    modifier = Modifier
                        .width(markerWidth)
                        .padding(end = style.markerGap)
                        .semantics(mergeDescendants = false) {
                            contentDescription = "任务状态"
                            stateDescription = if (taskMarker.isChecked) "已完成" else "未完成"
                        },
                    contentAlignment = Alignment.TopEnd,
                ) {
                    CheckboxGlyph(checked = taskMarker.isChecked, style = style)
                }
            } else if (ordered) {
                // Right-aligned within the shared marker width; Clip cuts a number wider than the
                // measured width rather than wrapping it.
                DimText(
                    "$number.",
                    style = style.body.copy(textAlign = TextAlign.Right),
                    color = style.mutedForeground,
                    modifier = Modifier.width(markerWidth).padding(end = style.markerGap).semantics(mergeDescendants = false) {
                        contentDescription = "第 $number 项"
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Clip,
                )
            } else {
                BulletGlyph(markerWidth = markerWidth, style = style)
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(style.listItemGap), horizontalAlignment = Alignment.Start) {
                // The task marker node is also in this list; it reaches MarkdownBlock's fallback,
                // which renders only nodes that have children.
                mainChildren.forEach { child ->
                    when (child) {
                        is org.commonmark.node.Paragraph -> MdParagraph(inlineMd(child, palette), style.body, contentColor)
                        else -> MarkdownBlock(child, style, contentColor)
                    }
                }
            }
        }
        // Each nested list goes below the row and is indented by nestedIndent relative to this
        // item, so every deeper level adds another indent.
        nestedChildren.forEach { child ->
            Box(modifier = Modifier.padding(start = style.nestedIndent), contentAlignment = Alignment.TopStart) {
                when (child) {
                    is org.commonmark.node.BulletList, is org.commonmark.node.OrderedList -> MdList(child, style, contentColor)
                    else -> MarkdownBlock(child, style, contentColor)
                }
            }
        }
    }
}

@Composable
private fun BulletGlyph(
    markerWidth: Dp,
    style: MarkdownRenderStyle,
) {
    // The dot sits at the top end of the marker column and is pushed down by bulletTopPadding to
    // line up with the first text line.
    Box(
        modifier = Modifier
            .width(markerWidth)
            .padding(
                top = style.bulletTopPadding,
                end = style.markerGap,
            )
            .semantics { },
        contentAlignment = Alignment.TopEnd,
    ) {
        Box(
            modifier = Modifier
                .size(style.bulletSize)
                .clip(CircleShape)
                .background(style.mutedForeground),
        )
    }
}

@Composable
private fun CheckboxGlyph(
    checked: Boolean,
    style: MarkdownRenderStyle,
) {
    // Checked boxes are filled with the accent colour and show the check icon; unchecked boxes
    // show only the soft border.
    Box(
        modifier = Modifier
            .padding(top = style.checkboxTopPadding)
            .size(style.checkboxSize)
            .clip(style.smallShape)
            .background(if (checked) style.accent else Color.Transparent)
            .border(
                width = style.checkboxBorderWidth,
                color = if (checked) style.accent else style.border,
                shape = style.smallShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) DimIcon(
            icon = DimIcons.check,
            tint = style.accentForeground,
            size = style.checkIconSize,
        )
    }
}

@Composable
private fun BlockQuoteBlock(
    node: Node,
    style: MarkdownRenderStyle,
) {
    // IntrinsicSize.Min sets the row to the content's height so the accent bar's fillMaxHeight
    // matches the quote.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(style.containerShape)
            .background(style.surfaceBody)
            .padding(style.containerPadding)
            .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(style.accentBarWidth)
                .fillMaxHeight()
                .clip(style.smallShape)
                .background(style.accent),
        )
        // Quote children go through the same block rendering and spacing rules in the secondary
        // colour, so a nested quote draws a box inside a box.
        MarkdownBlocks(
            node,
            style,
            Modifier.weight(1f).padding(start = style.containerPadding),
            style.secondaryForeground,
        )
    }
}

@Composable
private fun MarkdownTableRecords(
    rows: List<Pair<Boolean, List<TableCell>>>,
    cellText: List<List<AnnotatedString>>,
    headers: List<String>,
    columns: Int,
    style: MarkdownRenderStyle,
    contentColor: Color
) {
    // Header rows are skipped; each body row becomes a block of labelled cells.
    val bodyRows = rows.indices.filter { rows[it].first.not() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(style.containerShape)
            .background(style.surfaceBody)
            .border(style.borderWidth, style.border, style.containerShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Separators go only between records, never above the first one.
        bodyRows.forEachIndexed { index, rowIndex ->
            if (index > 0) DimDivider(color = style.separator)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(style.containerPadding),
                verticalArrangement = Arrangement.spacedBy(style.compactGap),
                horizontalAlignment = Alignment.Start
            ) {
                // Every padded column is listed, so a short row shows empty values under their
                // labels.
                repeat(columns) { column ->
                    val text = cellText[rowIndex][column]
                    val label = headers.getOrNull(column).orEmpty()
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics(mergeDescendants = false) {
                                contentDescription = markdownTableCellDescription(
                                    value = text.text,
                                    header = label,
                                    isHeader = false
                                )
                            },
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The first column acts as the record's title with no label; later columns
                        // show their header above the value. With header Name | Age and row Ann |
                        // 30, "Ann" appears in header style, then "Age" above "30".
                        if (column > 0 && label.isNotBlank()) {
                            DimText(
                                text = label,
                                style = style.table,
                                color = style.mutedForeground
                            )
                        }
                        MdParagraph(
                            text,
                            if (column == 0) style.tableHeader else style.table,
                            contentColor
                        )
                    }
                }
            }
        }
    }
}

/**
 * Header cells get a fixed prefix before their text; body cells read "label: value", such as "Age:
 * 30", or just the value when the label is blank.
 */
private fun markdownTableCellDescription(value: String, header: String, isHeader: Boolean): String {
    val text = value.trim()
    val label = header.trim()
    return when {
        isHeader -> "列标题 $text"
        label.isEmpty() -> text
        else -> "$label: $text"
    }
}

/**
 * Only horizontal alignment follows the source: padded cells (null) and cells with no alignment
 * start-align, and every cell is vertically centred.
 */
private fun cellAlignment(cell: TableCell?): Alignment = when (cell?.alignment) {
    TableCell.Alignment.CENTER -> Alignment.Center
    TableCell.Alignment.RIGHT -> Alignment.CenterEnd
    else -> Alignment.CenterStart
}
