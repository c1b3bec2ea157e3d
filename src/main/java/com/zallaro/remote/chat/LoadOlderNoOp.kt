/*
 * A no-argument callback that always returns null, because Nothing? allows no other value.
 */
package com.zallaro.remote.chat

private object LoadOlderNoOp : () -> Nothing? {
    override fun invoke() = null
}
