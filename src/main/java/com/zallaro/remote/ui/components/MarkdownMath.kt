package com.zallaro.remote.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import com.zallaro.remote.ui.theme.DimTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.noties.jlatexmath.JLatexMathDrawable

/** Inline math of the message being rendered, keyed by the placeholder that stands in its text. */
internal val LocalMarkdownInlineMath = staticCompositionLocalOf<Map<String, String>> { emptyMap() }

// Private-use characters pass through the markdown parser as plain text.
private const val MATH_TOKEN_START = '\uE000'
private const val MATH_TOKEN_END = '\uE001'
private const val MATH_BITMAP_CACHE_ENTRIES = 64
private val FENCE = Regex("^ {0,3}(`{3,}|~{3,})")

private val mathBitmapCache = LruCache<MathBitmapKey, RenderedMath>(MATH_BITMAP_CACHE_ENTRIES)

/**
 * Splits `$$…$$` display math out of [source] into parts of their own and replaces each inline
 * `$…$` with a placeholder. Fenced code, inline code and escaped dollars are left as written. An
 * inline `$` must not be followed by a space, and its closing `$` must not follow a space nor
 * precede a digit, so prices such as "$5 and $10" stay text; inline math never runs into code.
 */
fun prepareMarkdownMath(source: String): PreparedMarkdownMath {
    val parts = ArrayList<MarkdownSourcePart>()
    val inlineMath = LinkedHashMap<String, String>()
    val markdown = StringBuilder()
    var fence: String? = null
    val prose = StringBuilder()

    fun flushMarkdown() {
        if (markdown.isNotBlank()) parts.add(MarkdownSourcePart.Markdown(markdown.toString()))
        markdown.setLength(0)
    }

    fun scanProse() {
        val text = prose.toString()
        prose.setLength(0)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                c == '\\' && i + 1 < text.length -> {
                    markdown.append(c).append(text[i + 1]); i += 2
                }
                c == '`' -> {
                    var run = 1
                    while (i + run < text.length && text[i + run] == '`') run++
                    val ticks = "`".repeat(run)
                    val close = text.indexOf(ticks, i + run)
                    val end = if (close < 0) i + run else close + run
                    markdown.append(text, i, end); i = end
                }
                text.startsWith("$$", i) -> {
                    val close = text.indexOf("$$", i + 2)
                    val latex = if (close < 0) "" else text.substring(i + 2, close).trim()
                    if (latex.isEmpty()) {
                        markdown.append("$$"); i += 2
                    } else {
                        flushMarkdown()
                        parts.add(MarkdownSourcePart.DisplayMath(latex, text.substring(i, close + 2)))
                        i = close + 2
                    }
                }
                c == '$' -> {
                    val close = inlineMathEnd(text, i)
                    if (close < 0) {
                        markdown.append(c); i++
                    } else {
                        val token = "$MATH_TOKEN_START${inlineMath.size}$MATH_TOKEN_END"
                        inlineMath[token] = text.substring(i + 1, close)
                        markdown.append(token)
                        i = close + 1
                    }
                }
                else -> {
                    markdown.append(c); i++
                }
            }
        }
    }

    val lines = source.split('\n')
    for ((index, line) in lines.withIndex()) {
        val text = if (index < lines.lastIndex) line + "\n" else line
        val marker = FENCE.find(line)?.groupValues?.get(1)
        if (fence == null && marker != null) {
            scanProse()
            fence = marker
            markdown.append(text)
        } else if (fence != null) {
            markdown.append(text)
            if (marker != null && marker[0] == fence[0] && marker.length >= fence.length) fence = null
        } else {
            prose.append(text)
        }
    }
    scanProse()
    flushMarkdown()
    return PreparedMarkdownMath(parts, inlineMath)
}

// Index of the `$` closing the inline math opened at [open], or -1.
private fun inlineMathEnd(text: String, open: Int): Int {
    val first = text.getOrNull(open + 1) ?: return -1
    if (first.isWhitespace() || first == '$') return -1
    var i = open + 1
    while (i < text.length) {
        when (text[i]) {
            '\\' -> i++
            '\n' -> if (text.getOrNull(i + 1) == '\n') return -1
            '`' -> return -1
            '$' -> {
                val closes = !text[i - 1].isWhitespace() && text.getOrNull(i + 1)?.isDigit() != true
                return if (closes) i else -1
            }
        }
        i++
    }
    return -1
}

fun containsInlineMath(text: String, mathMap: Map<String, String>): Boolean =
    text.indexOf(MATH_TOKEN_START) >= 0 && mathMap.keys.any { text.contains(it) }

/** Draws [key]'s LaTeX into a bitmap; the depth is the part below the baseline. */
internal fun renderMath(key: MathBitmapKey): RenderedMath {
    mathBitmapCache[key]?.let { return it }
    val drawable = JLatexMathDrawable.builder(if (key.displayMode) key.latex else "\\textstyle ${key.latex}")
        .textSize(key.fontSizePx)
        .color(key.color)
        .align(JLatexMathDrawable.ALIGN_LEFT)
        .build()
    val width = drawable.intrinsicWidth.coerceAtLeast(1)
    val height = drawable.intrinsicHeight.coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, width, height)
    drawable.draw(Canvas(bitmap))
    val depth = drawable.icon().iconDepth.toFloat().coerceIn(0f, height.toFloat())
    return RenderedMath(bitmap, height - depth, depth).also { mathBitmapCache.put(key, it) }
}

private suspend fun renderMathState(key: MathBitmapKey): MathRenderState = withContext(Dispatchers.Default) {
    runCatching { MathRenderState.Ready(renderMath(key)) }.getOrElse { MathRenderState.Failed }
}

/** A display formula on its own line; it scrolls sideways when wide and shows [raw] if it fails. */
@Composable
fun MarkdownDisplayMath(latex: String, raw: String, color: Color) {
    val fontSizePx = with(LocalDensity.current) { 18.sp.toPx() }
    val key = MathBitmapKey(latex, true, color.toArgb(), fontSizePx.toBits())
    val state by produceState<MathRenderState>(MathRenderState.Loading, key) { value = renderMathState(key) }
    when (val current = state) {
        is MathRenderState.Ready -> Box(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.CenterStart,
        ) {
            Image(current.rendered.bitmap.asImageBitmap(), contentDescription = latex)
        }
        MathRenderState.Failed -> DimText(raw, DimTheme.type.mono, color)
        MathRenderState.Loading -> Unit
    }
}

/**
 * A paragraph whose placeholders become formula bitmaps in the line. Until a formula is drawn, or
 * if it fails, its `$…$` source shows instead.
 */
@Composable
fun MarkdownInlineMathParagraph(
    source: String,
    mathMap: Map<String, String>,
    fontSize: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val textSize = if (fontSize.isSpecified) fontSize else 16.sp
    val binding = InlineMathBinding(
        source,
        mathMap.filterKeys { source.contains(it) },
        color.toArgb(),
        with(density) { textSize.toPx() },
    )
    val states by produceState<Map<String, MathRenderState>>(emptyMap(), binding) {
        value = binding.expressions.mapValues { (_, latex) ->
            renderMathState(MathBitmapKey(latex, false, binding.color, binding.fontSize.toBits()))
        }
    }
    val inlineContent = states.mapNotNull { (token, state) ->
        val rendered = (state as? MathRenderState.Ready)?.rendered ?: return@mapNotNull null
        val placeholder = with(density) {
            Placeholder(rendered.bitmap.width.toSp(), rendered.bitmap.height.toSp(), PlaceholderVerticalAlign.TextCenter)
        }
        token to InlineTextContent(placeholder) {
            Image(rendered.bitmap.asImageBitmap(), contentDescription = binding.expressions[token])
        }
    }.toMap()
    val text = buildAnnotatedString {
        var i = 0
        while (i < source.length) {
            val start = source.indexOf(MATH_TOKEN_START, i)
            val end = if (start < 0) -1 else source.indexOf(MATH_TOKEN_END, start)
            if (start < 0 || end < 0) {
                append(source.substring(i)); break
            }
            append(source.substring(i, start))
            val token = source.substring(start, end + 1)
            val latex = binding.expressions[token]
            when {
                latex == null -> append(token)
                token in inlineContent -> appendInlineContent(token, "$$latex$")
                else -> append("$$latex$")
            }
            i = end + 1
        }
    }
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(color = color, fontSize = textSize),
        inlineContent = inlineContent,
    )
}
