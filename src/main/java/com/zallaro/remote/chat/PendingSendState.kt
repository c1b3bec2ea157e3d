/*
 * Five states a PendingSend can be in, QUEUED through FAILED.
 */
package com.zallaro.remote.chat

enum class PendingSendState { QUEUED, STEERING, SENDING, SENT, FAILED }
