package com.zallaro.remote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import org.commonmark.ext.gfm.tables.TableCell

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
    // Clipping before the background keeps the fill inside the container shape's corners.
    Column(
        modifier = Modifier
            .width(tableWidth)
            .clip(style.containerShape)
            .background(style.surfaceBody)
            .border(style.borderWidth, style.border, style.containerShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // rowIndex indexes cellText too, so cellText must list rows in the same order as rows.
        rows.forEachIndexed { rowIndex, (isHeader, cells) ->
            if (rowIndex > 0) {
                // Dividers go only between rows; the outer border already frames the first and
                // last.
                DimDivider(color = style.separator)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (isHeader) style.surfaceHeader else androidx.compose.ui.graphics.Color.Transparent)
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Every row draws exactly `columns` cells, so colWidths and each cellText row must
                // hold at least `columns` entries; only `cells` may be shorter.
                repeat(columns) { colIndex ->
                    if (colIndex > 0) {
                        // The row's IntrinsicSize.Min height lets this fillMaxHeight separator
                        // span the tallest cell instead of collapsing or filling unbounded height.
                        Box(
                            modifier = Modifier
                                .width(style.borderWidth)
                                .fillMaxHeight()
                                .background(style.separator)
                        )
                    }
                    // A row with fewer parsed cells passes null here for the missing columns.
                    val alignment = cellAlignment(cells.getOrNull(colIndex))
                    Box(
                        modifier = Modifier
                            .width(colWidths[colIndex])
                            .semantics {
                                // Falls back to an empty header name when headers has fewer
                                // entries than columns.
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
                            string = cellText[rowIndex][colIndex],
                            style = if (isHeader) style.tableHeader else style.table,
                            color = contentColor
                        )
                    }
                }
            }
        }
    }
}
