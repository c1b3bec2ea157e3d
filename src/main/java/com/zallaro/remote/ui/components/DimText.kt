/*
 * Compose text building blocks that copy the given colour into the style and draw through
 * BasicText. The String overload passes text through localizeUiText first. The middle-ellipsis
 * variant localizes once and shortens the string by binary search over code points using a
 * TextMeasurer. It then hands the result to the AnnotatedString overload, which does not localize
 * again.
 */
package com.zallaro.remote.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints

import com.zallaro.remote.ui.i18n.localizeUiText

/**
 * Colour is applied to a copy of style, so any colour already set in style is replaced.
 */
@Composable
fun DimText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    BasicText(
        text = localizeUiText(text),
        modifier = modifier,
        style = style.copy(color = color),
        overflow = overflow,
        maxLines = maxLines,
        onTextLayout = onTextLayout,
    )
}

/**
 * Single-line text that shows a middle ellipsis (prefix…suffix) when width is constrained.
 */
@Composable
fun DimMiddleEllipsisText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val textMeasurer = rememberTextMeasurer()
    // BoxWithConstraints exposes the incoming maximum width in pixels, which is the budget the
    // shortened string must fit within.
    BoxWithConstraints(modifier = modifier) {
        val widthPx = constraints.maxWidth
        val localizedText = localizeUiText(text)
        // Measuring reruns only when the localized text, style, width or measurer changes;
        // otherwise the cached string is reused across recompositions.
        val displayText = remember(localizedText, style, widthPx, textMeasurer) {
            middleEllipsize(localizedText, style, widthPx, textMeasurer)
        }
        // The AnnotatedString overload is used so the already localized and already measured
        // string is drawn unchanged, on one line with clipping.
        DimText(
            text = AnnotatedString(displayText),
            style = style,
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Clip,
        )
    }
}

private fun middleEllipsize(
    text: String,
    style: TextStyle,
    maxWidthPx: Int,
    textMeasurer: TextMeasurer,
): String {
    // Empty text, unbounded width (maxWidth equal to Int.MAX_VALUE) and text that already fits are
    // returned unchanged.
    if (text.isEmpty()) return text
    if (maxWidthPx == Int.MAX_VALUE) return text
    if (textMeasurer.middleEllipsizeFits(style, maxWidthPx, text)) return text

    // Cutting by code points rather than chars keeps surrogate pairs whole in both the prefix and
    // the suffix.
    val chars = text.codePoints().toArray()
    var low = 0
    var high = chars.size
    // If even the bare ellipsis with no kept characters does not fit, this ellipsis is still
    // returned.
    var best = "…"

    // Searches for the largest number of kept code points that fits: each fit stores the candidate
    // and raises low, and each miss lowers high.
    while (low <= high) {
        val keepTotal = (low + high) / 2
        // The prefix gets the extra code point on odd counts. For example, with 10 code points and
        // keepTotal 5, the prefix is 3 and the suffix is 2, giving code points 0 to 2, the
        // ellipsis, then code points 8 and 9.
        val prefixLen = (keepTotal + 1) / 2
        val suffixLen = keepTotal / 2
        val candidate =
            String(chars, 0, prefixLen) +
                "…" +
                String(chars, chars.size - suffixLen, suffixLen)
        if (textMeasurer.middleEllipsizeFits(style, maxWidthPx, candidate)) {
            best = candidate
            low = keepTotal + 1
        } else {
            high = keepTotal - 1
        }
    }
    return best
}

private fun TextMeasurer.middleEllipsizeFits(
    style: TextStyle,
    maxWidthPx: Int,
    text: String,
): Boolean {
    // Text is measured on one line without soft wrap, so excess width shows up as visual overflow
    // instead of wrapping; a negative width is clamped to zero.
    val measured =
        measure(
            text = AnnotatedString(text),
            style = style,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            constraints = Constraints(maxWidth = maxWidthPx.coerceAtLeast(0)),
        )
    return !measured.hasVisualOverflow
}

/**
 * Draws prebuilt text without localizing it, applying the colour the same way as the String
 * overload.
 */
@Composable
fun DimText(
    text: AnnotatedString,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = color),
        overflow = overflow,
        maxLines = maxLines,
        onTextLayout = onTextLayout,
    )
}
