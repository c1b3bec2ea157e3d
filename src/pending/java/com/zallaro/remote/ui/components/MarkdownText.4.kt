package com.zallaro.remote.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.node.Node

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
    // A table with no rows renders nothing. This return also keeps maxOf below from throwing on an
    // empty list.
    if (rows.isEmpty()) return

    // If every row has zero cells, columns is 0, and colWidths comes out empty.
    val columns = rows.maxOf { it.second.size }
    // Short rows are padded with empty cells so every row has [columns] entries.
    val cellText: List<List<AnnotatedString>> = rows.map { (_, cells) ->
        (0 until columns).map { column ->
            cells.getOrNull(column)?.let { inlineMd(it, palette) } ?: AnnotatedString("")
        }
    }
    // Only the first header row supplies the labels. The index is -1 when there is no TableHead
    // section.
    val headerIndex = rows.indexOfFirst { it.first }
    val headers: List<String> =
        if (headerIndex >= 0) cellText[headerIndex].map { it.text } else emptyList()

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
    // For example, three 80dp columns with a 1dp border give 242dp. The coerce keeps the border
    // count at zero when columns is 0.
    val tableWidth = colWidths.fold(0.dp) { acc, width -> acc + width } +
        style.borderWidth * (columns - 1).coerceAtLeast(0)
    // Stacked records need header labels and at least one body row to label.
    val canRenderRecords = headerIndex >= 0 && rows.any { !it.first }

    BoxWithConstraints {
        if (canRenderRecords && tableWidth > maxWidth) {
            MarkdownTableRecords(rows, cellText, headers, columns, style, contentColor)
        } else {
            Box(Modifier.horizontalScroll(rememberScrollState())) {
                MarkdownTableGrid(rows, cellText, headers, columns, colWidths, tableWidth, style, contentColor)
            }
        }
    }
}
