/*
 * A no-argument callback that does nothing and always returns null, the only value Nothing?
 * allows.
 */
package com.zallaro.remote.chat

private object RetryOlderNoOp : () -> Nothing? {
    override fun invoke() = null
}
