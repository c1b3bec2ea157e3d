/*
 * A callback that takes a Long, ignores it and returns Unit.
 */
package com.zallaro.remote.chat

private object ViewportAppliedNoOp : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
