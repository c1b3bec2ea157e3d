/*
 * Declares three fixed states, OK, FAILED and OTHER, with no data or behaviour of their own.
 */
package com.zallaro.remote.chat

enum class NotifState { OK, FAILED, OTHER }
