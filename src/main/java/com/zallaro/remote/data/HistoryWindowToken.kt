package com.zallaro.remote.data

/**
 * Token for the latest history window of one session.
 */
class HistoryWindowToken internal constructor(
    internal val sessionId: String
)
