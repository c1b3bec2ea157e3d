/*
 * Reconciles sending entries after an authoritative replay, passing true and the captured status
 * to reconcileSendingAfterAuthoritativeReplay.
 */
package com.zallaro.remote.chat

private class ChatViewModelRefreshHistoryThenFlushSendingStatus(val currentStatus: String) : (List<PendingSend>) -> List<PendingSend> {
						override fun invoke(it: List<PendingSend>): List<PendingSend> =
							reconcileSendingAfterAuthoritativeReplay(it, true, currentStatus)
					}
