/*
 * Returns the error's cause, or null when it has none.
 */
package com.zallaro.remote.chat

internal object ChatReplayMayRecover : (Throwable) -> Throwable? {
    override fun invoke(error: Throwable) = error.cause
}
