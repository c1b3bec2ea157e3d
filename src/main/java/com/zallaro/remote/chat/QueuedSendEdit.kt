/*
 * Pairs a pending send's clientId with the PendingSendScope that holds it.
 */
package com.zallaro.remote.chat

data class QueuedSendEdit(
    val clientId: String,
    val scope: PendingSendScope,
)
