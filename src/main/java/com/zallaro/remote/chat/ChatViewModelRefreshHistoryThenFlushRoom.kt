/*
 * Reconciles pending sends against the captured room items, as a transform over the pending-send
 * list.
 */
package com.zallaro.remote.chat

private class ChatViewModelRefreshHistoryThenFlushRoom(val nextRoomItems: List<ChatItem>) : (List<PendingSend>) -> List<PendingSend> {
						override fun invoke(it: List<PendingSend>): List<PendingSend> =
							reconcilePendingWithRoom(it, nextRoomItems)
					}
