/*
 * Routes the connection's user error stream into the view model's error message, filtered to this
 * chat route.
 */
package com.zallaro.remote.chat

suspend fun ChatViewModel.collectUserErrors(
    computerId: String?,
    projectId: String?,
    endpointId: String,
    sessionId: String
) {
    connection.userErrors.collect(
        BindUserErrorCollector(
            model = this,
            computerId = computerId,
            projectId = projectId,
            endpointId = endpointId,
            sessionId = sessionId
        )
    )
}
