/*
 * Builds a list update that appends one queued follow-up pending send. It carries the submitted
 * text, anchor item, attachments and route scope. The input list is not changed: a new list is
 * returned with the new entry last.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.OutgoingAttachment

internal class PendingSendAppender(
    private val clientId: String,
    private val submittedText: String,
    private val anchorItemId: String,
    private val attachments: List<OutgoingAttachment>,
    private val scope: PendingSendScope,
) : (List<PendingSend>) -> List<PendingSend> {
    /**
     * The creation time is taken each time the update runs, not when the appender is built.
     */
    override fun invoke(current: List<PendingSend>): List<PendingSend> =
        current + PendingSend(
            clientId = clientId,
            text = submittedText,
            intent = PendingSendIntent.FOLLOW_UP,
            state = PendingSendState.QUEUED,
            createdAt = nowIso(),
            anchorItemId = anchorItemId,
            attachments = attachments,
            route = scope,
        )
}
