/*
 * Loads a session from an RcpClient, passing the project id both mapped through
 * rcpSessionLoadProjectId and unchanged.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient
import com.zallaro.remote.rcp.SessionLoadResult

private suspend fun loadSessionReplayResult(
    target: RcpClient,
    sessionId: String,
    endpointId: String,
    projectId: String,
    diagnosticId: String,
): SessionLoadResult {
    // Arguments are positional, so their order must follow sessionLoad's parameter order.
    return target.sessionLoad(
        sessionId,
        endpointId,
        rcpSessionLoadProjectId(projectId),
        50,
        diagnosticId,
        projectId,
    )
}
