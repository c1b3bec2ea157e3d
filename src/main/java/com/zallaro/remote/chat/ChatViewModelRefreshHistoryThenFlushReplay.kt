/*
 * Reconciles pending sends against the messages of the captured replay, as a transform over the
 * pending-send list.
 */
package com.zallaro.remote.chat

private class ChatViewModelRefreshHistoryThenFlushReplay(val replay: ChatSessionReplay) : (List<PendingSend>) -> List<PendingSend> {
							override fun invoke(it: List<PendingSend>): List<PendingSend> =
								reconcilePendingWithSnapshots(it, replay.messages)
						}
