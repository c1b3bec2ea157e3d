/*
 * Reconciles steering sends after an authoritative replay, passing true and the captured status to
 * reconcileSteeringAfterAuthoritativeReplay.
 */
package com.zallaro.remote.chat

private class ChatViewModelRefreshHistoryThenFlushCurrentStatus(val currentStatus: String) : (List<PendingSend>) -> List<PendingSend> {
							override fun invoke(it: List<PendingSend>): List<PendingSend> =
								reconcileSteeringAfterAuthoritativeReplay(it, true, currentStatus)
						}
