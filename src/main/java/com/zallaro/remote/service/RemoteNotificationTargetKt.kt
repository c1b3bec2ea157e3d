package com.zallaro.remote.service

import android.content.Intent

private const val EXTRA_COMPUTER_ID = "com.zallaro.remote.extra.COMPUTER_ID"

private const val EXTRA_PROJECT_ID = "com.zallaro.remote.extra.PROJECT_ID"

private const val EXTRA_ENDPOINT_ID = "com.zallaro.remote.extra.ENDPOINT_ID"

private const val EXTRA_SESSION_ID = "com.zallaro.remote.extra.SESSION_ID"

const val ACTION_OPEN_REMOTE_SESSION = "com.zallaro.remote.action.OPEN_REMOTE_SESSION"

fun Intent.putRemoteNotificationTarget(target: RemoteNotificationTarget): Intent =
    apply {
        action = ACTION_OPEN_REMOTE_SESSION
        putExtra(EXTRA_ENDPOINT_ID, target.endpointId)
        putExtra(EXTRA_SESSION_ID, target.sessionId)
        target.computerId?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_COMPUTER_ID, it) }
        target.projectId?.takeIf { it.isNotBlank() }?.let { putExtra(EXTRA_PROJECT_ID, it) }
    }

fun remoteNotificationTargetFromIntent(intent: Intent?): RemoteNotificationTarget? {
    if (intent?.action != ACTION_OPEN_REMOTE_SESSION) return null
    val endpointId = intent.getStringExtra(EXTRA_ENDPOINT_ID)?.takeIf { it.isNotBlank() } ?: return null
    val sessionId = intent.getStringExtra(EXTRA_SESSION_ID)?.takeIf { it.isNotBlank() } ?: return null
    return RemoteNotificationTarget(
        computerId = intent.getStringExtra(EXTRA_COMPUTER_ID)?.takeIf { it.isNotBlank() },
        projectId = intent.getStringExtra(EXTRA_PROJECT_ID)?.takeIf { it.isNotBlank() },
        endpointId = endpointId,
        sessionId = sessionId,
    )
}
