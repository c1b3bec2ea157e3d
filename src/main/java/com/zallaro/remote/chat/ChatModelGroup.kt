/*
 * Pairs one remote model provider with a list of model descriptors.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RemoteModelDescriptor
import com.zallaro.remote.rcp.RemoteModelProvider

data class ChatModelGroup(
    val provider: RemoteModelProvider,
    val models: List<RemoteModelDescriptor>,
)
