/*
 * Zero-argument clock that returns System.currentTimeMillis(), the wall-clock time in
 * milliseconds, as a Function0<Long>.
 */
package com.zallaro.remote.data

internal object CurrentTimeMillis : kotlin.jvm.internal.FunctionReferenceImpl(0, System::class.java, "currentTimeMillis", "currentTimeMillis()J", 0), Function0<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
