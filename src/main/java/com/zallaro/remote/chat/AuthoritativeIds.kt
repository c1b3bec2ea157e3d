/*
 * Yields a message snapshot's message id, then its client message id, skipping whichever one is
 * null.
 */
package com.zallaro.remote.chat

private object AuthoritativeIds : (com.zallaro.remote.rcp.MessageSnapshot) -> Sequence<String> {
    override fun invoke(message: com.zallaro.remote.rcp.MessageSnapshot): Sequence<String> =
        sequenceOf(message.messageId, message.clientMessageId).filterNotNull()
}
