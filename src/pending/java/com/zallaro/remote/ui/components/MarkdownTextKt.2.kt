package com.zallaro.remote.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import org.commonmark.ext.task.list.items.TaskListItemMarker
import org.commonmark.node.Node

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
    // The task-list extension places the checkbox marker as the first inline of the item's leading
    // paragraph. If the item starts with any other block, no checkbox is shown and the item falls
    // back to a number or bullet.
    val taskMarker = item.firstChild?.firstChild as? TaskListItemMarker
    // Snapshots the node's sibling chain once per item instance, so recomposition does not re-walk
    // the tree.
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
        // Merges the marker and the content into one accessibility node. The nested lists below
        // stay outside it, so each nested item is read separately.
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.semantics(mergeDescendants = true) {}) {
            // A task marker takes precedence, so an ordered task item shows a checkbox and no
            // number.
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
                // Right-aligned within a fixed width so the dots line up across items. A number
                // too wide for markerWidth is clipped rather than wrapped.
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
            // Takes whatever width the marker leaves, so wrapped lines stay indented past the
            // marker.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(style.listItemGap), horizontalAlignment = Alignment.Start) {
                mainChildren.forEach { child ->
                    when (child) {
                        is org.commonmark.node.Paragraph -> MdParagraph(inlineMd(child, palette), style.body, contentColor)
                        else -> MarkdownBlock(child, style, contentColor)
                    }
                }
            }
        }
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
