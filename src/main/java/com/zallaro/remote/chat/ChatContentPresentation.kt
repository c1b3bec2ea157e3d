/*
 * Six distinct states for what the chat content area shows.
 */
package com.zallaro.remote.chat

enum class ChatContentPresentation {
    TIMELINE,
    LOADING,
    EMPTY,
    OFFLINE,
    READ_ONLY,
    ERROR,
}
