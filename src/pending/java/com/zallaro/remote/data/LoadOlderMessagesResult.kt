/*
 * Requests a session's messages older than a given message id from an RcpClient, with the project
 * id mapped through rcpSessionLoadProjectId.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient
import com.zallaro.remote.rcp.SessionMessagesLoadOlderResult

private suspend fun loadOlderMessagesResult(
    target: RcpClient,
    sessionId: String,
    beforeMessageId: String,
    endpointId: String,
    projectId: String,
): SessionMessagesLoadOlderResult {
    val loadProjectId = rcpSessionLoadProjectId(projectId)
    // Page size is fixed at 50 messages per request.
    return target.sessionMessagesLoadOlder(
        sessionId = sessionId,
        beforeMessageId = beforeMessageId,
        endpointId = endpointId,
        projectId = loadProjectId,
        limit = 50,
    )
}
