package com.zallaro.remote.data

/** Indicates whether the caller should retry or require user action. */
enum class RemoteTicketRecoveryAction {
    /**
     * Only RETRY allows another attempt; every STOP_ value needs user action.
     */
    RETRY,
    STOP_OFFLINE,
    STOP_AUTH,
    STOP_NOT_PAIRED,
    STOP_CONFIGURATION,
}
