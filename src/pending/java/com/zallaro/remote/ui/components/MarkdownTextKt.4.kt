package com.zallaro.remote.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.commonmark.ext.gfm.tables.TableCell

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
        bodyRows.forEachIndexed { index, rowIndex ->
            if (index > 0) DimDivider(color = style.separator)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(style.containerPadding),
                verticalArrangement = Arrangement.spacedBy(style.compactGap),
                horizontalAlignment = Alignment.Start
            ) {
                // Each cellText row must hold at least `columns` entries, since indexing here does
                // not guard against short rows.
                repeat(columns) { column ->
                    val text = cellText[rowIndex][column]
                    // Headers shorter than the column count give an empty label, and the
                    // description then falls back to the bare value.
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
                        // The first column's value acts as the record title in header style, so
                        // its label is left out; blank labels are also skipped.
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

private fun markdownTableCellDescription(value: String, header: String, isHeader: Boolean): String {
    val text = value.trim()
    val label = header.trim()
    // Both parts are trimmed, so "Name" and " Ada " give "Name: Ada"; header cells get a fixed
    // prefix instead.
    return when {
        isHeader -> "列标题 $text"
        label.isEmpty() -> text
        else -> "$label: $text"
    }
}

/**
 * A null cell or one without alignment falls back to start alignment.
 */
private fun cellAlignment(cell: TableCell?): Alignment = when (cell?.alignment) {
    TableCell.Alignment.CENTER -> Alignment.Center
    TableCell.Alignment.RIGHT -> Alignment.CenterEnd
    else -> Alignment.CenterStart
}
