/*
 * Fetches the model list for one project, endpoint and workspace root hash through the view
 * model's connection, always passing forceRefresh as true.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.rcp.ModelListResult

internal class LoadNewSessionComposerModelList(
    private val model: RemoteHomeViewModel,
    private val projectId: String,
    private val endpointId: String,
    private val workspaceRootHash: String,
) {
    suspend operator fun invoke(): ModelListResult {
        // The ids are fixed at construction, so each call repeats the same request; another
        // project needs a new instance.
        return model.connection.modelListForProject(
            projectId = projectId,
            endpointId = endpointId,
            workspaceRootHash = workspaceRootHash,
            forceRefresh = true,
        )
    }
}
