/*
 * Gives null content type; reading items first makes bad indexes throw.
 */
package com.zallaro.remote.chat

private class SubtaskNoContentType(
    private val items: List<SubtaskTask>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
