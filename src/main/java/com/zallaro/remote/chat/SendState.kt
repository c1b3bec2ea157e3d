/*
 * Four send states whose ordinals follow declaration order, so SENT comes before SENDING.
 */
package com.zallaro.remote.chat

enum class SendState { QUEUED, SENT, SENDING, FAILED }
