package com.zallaro.remote.chat

import com.zallaro.remote.data.remoteMessageProtocolId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Where a protocol id is read from: a remote message id (local cache prefix removed), or the
 * client message / anchor id a message's metadata carries back from a send.
 */
enum class RemoteIdNamespace(val metadataKey: String?) {
    REMOTE_MESSAGE(null),
    CLIENT_MESSAGE("clientMessageId"),
    CLIENT_ANCHOR("clientAnchorId"),
}

/** The protocol id of this message id; null for a blank id or a metadata namespace. */
fun String.protocolId(namespace: RemoteIdNamespace): String? =
    takeIf { namespace.metadataKey == null && it.isNotBlank() }?.let(::remoteMessageProtocolId)

/** The id stored under the namespace's metadata key, when it is a non-blank string. */
fun JsonElement.protocolId(namespace: RemoteIdNamespace): String? {
    val key = namespace.metadataKey ?: return null
    val value = (this as? JsonObject)?.get(key) as? JsonPrimitive ?: return null
    return value.content.takeIf { value.isString && it.isNotBlank() }
}
