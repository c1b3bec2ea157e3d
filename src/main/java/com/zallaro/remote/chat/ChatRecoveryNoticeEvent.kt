/*
 * Names the events that move the recovery notice between its phases.
 */
package com.zallaro.remote.chat

enum class ChatRecoveryNoticeEvent {
    ReconnectStarted,
    DelayElapsed,
    ReplaySucceeded,
    RecoveryTerminated,
    SuccessElapsed,
}
