/*
 * Looks up the subtask at an index and passes both to key.
 */
package com.zallaro.remote.chat

private class SubtaskKeyAt(
    private val key: (Int, SubtaskTask) -> Any,
    private val items: List<SubtaskTask>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
