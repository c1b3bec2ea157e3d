/*
 * Keys each subtask by its id; the index argument plays no part.
 */
package com.zallaro.remote.chat

private object SubtaskKey : (Int, SubtaskTask) -> Any {
    override fun invoke(index: Int, item: SubtaskTask): Any = item.id
}
