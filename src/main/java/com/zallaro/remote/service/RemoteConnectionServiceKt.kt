package com.zallaro.remote.service

const val REMOTE_PRESENCE_REFRESH_INTERVAL_MS = 5 * 60_000L
