/*
 * Drops the pending send at position idx; an idx out of range leaves the list unchanged.
 */
package com.zallaro.remote.chat

private class ChatViewModelReconcilePending(val idx: Int) : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(sends: List<PendingSend>): List<PendingSend> =
        sends.filterIndexed { i, _ -> i != idx }
}
