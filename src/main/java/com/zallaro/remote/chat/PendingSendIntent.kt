/*
 * Two intents a PendingSend can carry; FOLLOW_UP is its default.
 */
package com.zallaro.remote.chat

enum class PendingSendIntent {
    FOLLOW_UP,
    STEER,
}
