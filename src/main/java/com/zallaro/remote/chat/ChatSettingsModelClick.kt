/*
 * Click handler for one model row, passing its provider id and model id to onModel.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RemoteModelDescriptor

internal class ChatSettingsModelClick(
    private val onModel: (String, String) -> Unit,
    private val group: ChatModelGroup,
    private val model: RemoteModelDescriptor,
) : () -> Unit {
    override fun invoke() {
        onModel(group.provider.id, model.id)
    }
}
