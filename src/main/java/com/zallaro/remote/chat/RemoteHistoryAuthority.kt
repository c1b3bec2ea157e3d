package com.zallaro.remote.chat

/**
 * Gives history three states, keeping PENDING distinct from both EMPTY and NON_EMPTY.
 */
enum class RemoteHistoryAuthority { PENDING, NON_EMPTY, EMPTY }
