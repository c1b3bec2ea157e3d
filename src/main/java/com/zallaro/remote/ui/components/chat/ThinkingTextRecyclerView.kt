/*
 * Hosts a ThinkingLineAdapter in a vertical list that shares touch gestures with its scrolling
 * parent. dispatchTouchEvent claims the gesture on press. Once the finger passes touch slop, it
 * keeps the gesture only if the list can still scroll that way, and otherwise hands it back to the
 * parent, as it also does on release or cancel.
 */
package com.zallaro.remote.ui.components.chat

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

internal class ThinkingTextRecyclerView(context: Context) : RecyclerView(context) {
    val lineAdapter = ThinkingLineAdapter()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    var boundText: String? = null
    private var touchDownY = 0f

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = lineAdapter
        itemAnimator = null
        isNestedScrollingEnabled = false
        isVerticalScrollBarEnabled = true
        overScrollMode = OVER_SCROLL_NEVER
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownY = ev.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaY = touchDownY - ev.y
                if (abs(deltaY) > touchSlop) {
                    // A positive deltaY means the finger moved up, so this asks whether the
                    // content can scroll further down.
                    val dragDirection = if (deltaY > 0f) 1 else -1
                    parent?.requestDisallowInterceptTouchEvent(canScrollVertically(dragDirection))
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return super.dispatchTouchEvent(ev)
    }
}
