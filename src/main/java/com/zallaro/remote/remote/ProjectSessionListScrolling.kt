/*
 * Reads the list state on each call to answer whether it is scrolling at that moment.
 */
package com.zallaro.remote.remote

import androidx.compose.foundation.lazy.LazyListState

private class ProjectSessionListScrolling(
    private val listState: LazyListState,
) : () -> Boolean{
    override fun invoke(): Boolean = listState.isScrollInProgress
}
