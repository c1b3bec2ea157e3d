package com.zallaro.remote.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList

@Composable
private fun MdParagraph(
    text: AnnotatedString,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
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

    // Text with no URL annotations skips tap handling and the layout state.
    if (text.getStringAnnotations(tag = "URL", start = 0, end = text.length).isEmpty()) {
        DimText(text = text, style = style, color = color, modifier = modifier)
        return
    }

    val uriHandler = LocalUriHandler.current
    // Holds the latest layout from onTextLayout. A tap that arrives before the first layout is
    // ignored.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val resolvedStyle = style.copy(color = color)

    // Taps on a link annotation open its URL.
    val resolvedModifier = modifier.pointerInput(text) {
        detectTapGestures(onTap = { position ->
            val layout = layoutResult.value
            if (layout != null) {
                val offset = layout.getOffsetForPosition(position)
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
    val startNumber = (node as? OrderedList)?.markerStartNumber ?: 1
    // Only ListItem children become items, so other child nodes get no marker number.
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
    // Ordered markers share one width so item text lines up: the widest "N." label plus markerGap,
    // but never below markerMinWidth. For example, start 9 with two items measures "9." and "10.",
    // and the wider one sets the width. Bullet lists use markerMinWidth directly.
    val markerMinWidth = remember(items.size, isOrdered, startNumber, density, style.body, style.markerGap) {
        if (!isOrdered) {
            style.markerMinWidth
        } else {
            // An empty list makes maxOfOrNull return null, which falls back to 0, so the width
            // becomes markerGap raised to the minimum.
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
