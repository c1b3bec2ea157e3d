/*
 * Stores the given turn output in shared nullable Compose state, replacing whatever value it held.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState
import com.zallaro.remote.rcp.RcpTurnOutput

private class ReviewOutputHandler(
    private val reviewOutput: MutableState<RcpTurnOutput?>,
) : (RcpTurnOutput) -> Unit {
    override fun invoke(output: RcpTurnOutput) {
        reviewOutput.value = output
    }
}
