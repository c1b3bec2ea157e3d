/*
 * Builds the lazy list key for a model row as model:providerId/modelId and ignores the index.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RemoteModelDescriptor

internal class ChatSettingsModelKey(
    private val group: ChatModelGroup,
) : (Int, RemoteModelDescriptor) -> Any {
    override fun invoke(
        index: Int,
        model: RemoteModelDescriptor,
    ): Any {
        return "model:${group.provider.id}/${model.id}"
    }
}
