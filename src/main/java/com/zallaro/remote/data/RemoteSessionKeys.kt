/*
 * Builds and parses the local cache ids for remote projects, sessions and messages. Each component
 * is written as its length, a colon and its text, so a component may contain colons. There are two
 * session forms. The three-part form holds computer, project and session. The two-part form
 * length-prefixes only the endpoint, and the session id follows raw. Parsers try the three-part
 * form first and then the two-part form. If neither matches, they return the input unchanged.
 */
package com.zallaro.remote.data

private const val REMOTE_SESSION_CACHE_PREFIX = "remote-session:"
private const val REMOTE_MESSAGE_CACHE_PREFIX = "remote-message:"
private const val REMOTE_PROJECT_SESSION_CACHE_PREFIX = "remote-session-v2:"

/**
 * Prefers the endpoint and root hash, so ("e1", "p", "h9") gives "e1:h9". Otherwise it uses the
 * project id, and it returns null when that is blank too.
 */
fun remoteProjectCacheId(
    endpointId: String?,
    projectId: String?,
    workspaceRootHash: String?,
): String? {
    val endpoint = endpointId?.takeIf(String::isNotBlank)
    val rootHash = workspaceRootHash?.takeIf(String::isNotBlank)
    return when {
        endpoint != null && rootHash != null -> "$endpoint:$rootHash"
        !projectId.isNullOrBlank() -> projectId
        else -> null
    }
}

/**
 * With a blank or null endpoint the raw session id is returned. Endpoint "ab" with session "s1"
 * gives "remote-session:2:abs1".
 */
fun remoteSessionCacheId(
    endpointId: String?,
    sessionId: String,
): String {
    require(sessionId.isNotBlank()) { "sessionId is required" }
    val endpoint = endpointId?.takeIf(String::isNotBlank)
        ?: return sessionId
    return "$REMOTE_SESSION_CACHE_PREFIX${legacyLengthPrefixed(endpoint, sessionId)}"
}

/**
 * Uses the three-part form only when both computer and project are non-blank. For example ("c",
 * "pj", any, "s") gives "remote-session-v2:1:c2:pj1:s". Otherwise it falls back to the endpoint
 * form.
 */
fun remoteSessionCacheId(
    computerId: String?,
    projectId: String?,
    endpointId: String?,
    sessionId: String,
): String {
    require(sessionId.isNotBlank()) { "sessionId is required" }
    val computerKey = computerId?.takeIf(String::isNotBlank)
    val projectKey = projectId?.takeIf(String::isNotBlank)
    if (computerKey != null && projectKey != null) {
        return "$REMOTE_PROJECT_SESSION_CACHE_PREFIX" +
            lengthPrefixed(listOf(computerKey, projectKey, sessionId))
    }
    return remoteSessionCacheId(endpointId = endpointId, sessionId = sessionId)
}

/**
 * Returns the session part of a three-part id, or else the trailing text of a two-part id, or else
 * the input itself, so plain ids pass through.
 */
fun remoteSessionProtocolId(localSessionId: String): String = parseLengthPrefixedParts(
    value = localSessionId,
    prefix = REMOTE_PROJECT_SESSION_CACHE_PREFIX,
    expectedParts = 3,
)?.get(2) ?: parseLegacyLengthPrefixed(
    value = localSessionId,
    prefix = REMOTE_SESSION_CACHE_PREFIX,
)?.second ?: localSessionId

/**
 * Null unless the value parses as a full three-part id.
 */
fun remoteSessionComputerId(localSessionId: String): String? = parseLengthPrefixedParts(
    value = localSessionId,
    prefix = REMOTE_PROJECT_SESSION_CACHE_PREFIX,
    expectedParts = 3,
)?.get(0)

fun remoteSessionProjectId(localSessionId: String): String? = parseLengthPrefixedParts(
    value = localSessionId,
    prefix = REMOTE_PROJECT_SESSION_CACHE_PREFIX,
    expectedParts = 3,
)?.get(1)

/**
 * Only the two-part form carries an endpoint; three-part and plain ids give null.
 */
fun remoteSessionEndpointId(localSessionId: String): String? = parseLegacyLengthPrefixed(
    value = localSessionId,
    prefix = REMOTE_SESSION_CACHE_PREFIX,
)?.first

/**
 * Equals the start of every two-part id for this endpoint, so those sessions can be found by
 * prefix match.
 */
fun remoteSessionEndpointCachePrefix(endpointId: String): String {
    require(endpointId.isNotBlank()) { "endpointId is required" }
    return "$REMOTE_SESSION_CACHE_PREFIX${endpointId.length}:$endpointId"
}

/**
 * Equals the leading text of every three-part id for this computer and project. Appending
 * remoteSessionProjectCacheSuffix for a session rebuilds the full id.
 */
fun remoteSessionProjectCachePrefix(
    computerId: String,
    projectId: String,
): String {
    require(computerId.isNotBlank()) { "computerId is required" }
    require(projectId.isNotBlank()) { "projectId is required" }
    return "$REMOTE_PROJECT_SESSION_CACHE_PREFIX${lengthPrefixed(listOf(computerId, projectId))}"
}

fun remoteSessionComputerCachePrefix(computerId: String): String {
    require(computerId.isNotBlank()) { "computerId is required" }
    return "$REMOTE_PROJECT_SESSION_CACHE_PREFIX${lengthPrefixed(listOf(computerId))}"
}

fun remoteSessionProjectCacheSuffix(sessionId: String): String {
    require(sessionId.isNotBlank()) { "sessionId is required" }
    return lengthPrefixed(listOf(sessionId))
}

fun remoteMessageCacheId(
    localSessionId: String,
    messageId: String,
): String {
    require(messageId.isNotBlank()) { "messageId is required" }
    // Sessions whose id is in neither remote form keep raw message ids.
    if (!isRemoteSessionCacheId(localSessionId)) return messageId
    // The whole local session id becomes the length-prefixed part, and the message id follows raw.
    return "$REMOTE_MESSAGE_CACHE_PREFIX${legacyLengthPrefixed(localSessionId, messageId)}"
}

fun remoteMessageProtocolId(localMessageId: String): String {
    return parseLegacyLengthPrefixed(
        value = localMessageId,
        prefix = REMOTE_MESSAGE_CACHE_PREFIX,
    )?.second ?: localMessageId
}

private fun isRemoteSessionCacheId(localSessionId: String): Boolean {
    return parseLengthPrefixedParts(
        value = localSessionId,
        prefix = REMOTE_PROJECT_SESSION_CACHE_PREFIX,
        expectedParts = 3,
    ) != null ||
        parseLegacyLengthPrefixed(
            value = localSessionId,
            prefix = REMOTE_SESSION_CACHE_PREFIX,
        ) != null
}

/**
 * Only the first part carries a length; the second runs to the end of the string.
 */
private fun legacyLengthPrefixed(first: String, second: String): String {
    return "${first.length}:$first$second"
}

// Encodes each part as "<length>:<part>" so parts may contain any characters.
private fun lengthPrefixed(parts: List<String>): String {
    return parts.joinToString(separator = "") { part -> "${part.length}:$part" }
}

private fun parseLengthPrefixedParts(
    value: String,
    prefix: String,
    expectedParts: Int,
): List<String>? {
    if (!value.startsWith(prefix)) return null
    val encoded = value.removePrefix(prefix)
    val parts = mutableListOf<String>()
    var cursor = 0
    repeat(expectedParts) {
        val separator = encoded.indexOf(':', startIndex = cursor)
        // A missing colon gives -1 and an empty length gives separator == cursor, and both reject
        // the value.
        if (separator <= cursor) return null
        val length = encoded.substring(cursor, separator).toIntOrNull() ?: return null
        val start = separator + 1
        val end = start + length
        if (end > encoded.length) return null
        parts += encoded.substring(start, end)
        cursor = end
    }
    // Text left after the expected parts fails the parse, so a project prefix alone never reads as
    // a session id.
    return parts.takeIf { cursor == encoded.length }
}

private fun parseLegacyLengthPrefixed(
    value: String,
    prefix: String,
): Pair<String, String>? {
    if (!value.startsWith(prefix)) return null
    val encoded = value.removePrefix(prefix)
    val separator = encoded.indexOf(':')
    // Rejects a value with no colon or an empty length field.
    if (separator <= 0) return null
    val length = encoded.substring(0, separator).toIntOrNull() ?: return null
    val start = separator + 1
    val end = start + length
    if (end > encoded.length) return null
    // The remainder may be empty, for example "remote-session:2:ab" gives ("ab", "").
    return encoded.substring(start, end) to encoded.substring(end)
}
