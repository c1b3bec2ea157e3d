/*
 * Pairs a remote model provider with a model descriptor as one chat model choice.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RemoteModelDescriptor
import com.zallaro.remote.rcp.RemoteModelProvider

internal data class ChatModelOption(
    val provider: RemoteModelProvider,
    val model: RemoteModelDescriptor,
)
