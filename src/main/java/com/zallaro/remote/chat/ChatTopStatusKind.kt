/*
 * Lists the six kinds a chat top status can take.
 */
package com.zallaro.remote.chat

enum class ChatTopStatusKind {
    SYNCING,
    RECOVERING,
    RECOVERED,
    OFFLINE,
    READ_ONLY,
    ERROR,
}
