/*
 * Shows a block of text as a list of single-line rows, one row per newline-separated line, so long
 * text is recycled rather than laid out all at once. Callers push the text and style through
 * update, which stores them in fields that onBindViewHolder passes to each Holder. Holder then
 * sizes its TextView so every row has the same height.
 */
package com.zallaro.remote.ui.components.chat

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

internal class ThinkingLineAdapter : RecyclerView.Adapter<ThinkingLineAdapter.Holder>() {
    private var boundText: String? = null
    private var lines: List<String> = emptyList()
    private var textSizePx = 0f
    private var lineHeightPx = 0
    private var textColor = 0

    fun update(text: String, sizePx: Float, heightPx: Int, color: Int) {
        // Compares by reference, so an equal string in a new instance still re-splits and resets
        // the list, while the same instance only refreshes style.
        val textChanged = boundText !== text
        val styleChanged = textSizePx != sizePx || lineHeightPx != heightPx || textColor != color
        if (textChanged) {
            boundText = text
            // An empty string splits to one empty line, so the list still shows one row.
            lines = text.split('\n')
        }
        textSizePx = sizePx
        lineHeightPx = heightPx
        textColor = color

        when {
            textChanged -> notifyDataSetChanged()
            styleChanged && itemCount > 0 -> notifyItemRangeChanged(0, itemCount)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val textView = TextView(parent.context).apply {
            includeFontPadding = false
            setHorizontallyScrolling(false)
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
        return Holder(textView)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(lines[position], textSizePx, lineHeightPx, textColor)
    }

    override fun getItemCount(): Int = lines.size

    class Holder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {
        fun bind(text: String, sizePx: Float, heightPx: Int, color: Int) {
            textView.text = text
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            TextViewCompat.setLineHeight(textView, heightPx)
            val fontMetrics = textView.paint.fontMetricsInt
            // Pads the bottom up to the line height. With heightPx 40, ascent -28 and descent 8,
            // the glyphs take 36, leaving 4; a negative result becomes 0.
            val extraPadding = heightPx - (fontMetrics.descent - fontMetrics.ascent)
            textView.setPadding(0, 0, 0, extraPadding.coerceAtLeast(0))
            textView.setTextColor(color)
            textView.minimumHeight = heightPx
        }
    }
}
