/*
 * Names the recovery notice phases; ChatPresentationInput defaults to Hidden.
 */
package com.zallaro.remote.chat

enum class ChatRecoveryNoticePhase {
    Hidden,
    Waiting,
    Recovering,
    Recovered,
}
