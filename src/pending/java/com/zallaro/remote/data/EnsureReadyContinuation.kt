/*
 * Keeps the paused state of ConnectionManager.ensureReady between suspensions: a step label, four
 * saved values and the latest result. Each resume stores the result, then calls ensureReady again
 * with this object as its continuation.
 */
package com.zallaro.remote.data

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class EnsureReadyContinuation(
    private val owner: ConnectionManager,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    var label: Int = 0
    var spilled0: Any? = null
    var spilled1: Any? = null
    var spilled2: Any? = null
    var spilled3: Any? = null
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the high bit so ensureReady resumes from its saved state
        this.label = this.label or Integer.MIN_VALUE

        return owner.ensureReady(null, null, 0L, false, this)
    }
}
