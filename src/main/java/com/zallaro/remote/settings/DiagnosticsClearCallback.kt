/*
 * Turns a Result into a notice message stored in shared state; only success or failure matters,
 * never the value.
 */
package com.zallaro.remote.settings

import androidx.compose.runtime.MutableState

private class DiagnosticsClearCallback(
    private val notice: MutableState<String?>,
) : (Result<*>) -> Unit {
    override fun invoke(result: Result<*>) {
        notice.value = if (result.isSuccess) "诊断日志已清除" else "诊断日志清除失败"
    }
}
