package com.zallaro.remote.service

data class RemoteNotificationTarget(
    val computerId: String?,
    val projectId: String?,
    val endpointId: String,
    val sessionId: String,
)
