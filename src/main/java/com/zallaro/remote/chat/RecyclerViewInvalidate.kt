/*
 * A callback that calls invalidate on the wrapped RecyclerView each time it runs, which asks the
 * view to redraw.
 */
package com.zallaro.remote.chat

import androidx.recyclerview.widget.RecyclerView

private class RecyclerViewInvalidate(
    private val recyclerView: RecyclerView,
) : () -> Unit {
    override fun invoke() {
        recyclerView.invalidate()
    }
}
