/*
 * Removes every send whose clientId matches next's, keeping all others in order.
 */
package com.zallaro.remote.chat

internal class FlushPendingSendsExcept(
    private val next: PendingSend
) : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(sends: List<PendingSend>) =
        sends.filterNot { it.clientId == next.clientId }
}
