/*
 * Serializable record of one signed-in session, with an expiry check and a human-readable label.
 */
package com.zallaro.remote.data.remote

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RemoteAuthSession(
    val issuer: String,
    val clientId: String,
    val subject: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: String,
    val scopes: List<String>,
    val user: RemoteUserInfo? = null,
) {
    /** Treats the session as expired once it is within 60 seconds of [expiresAt]. */
    fun isExpired(now: Instant = Instant.now()): Boolean =
        Instant.parse(expiresAt) <= now.plusSeconds(60)

    /**
     * Uses the user info label when present; otherwise the subject, so subject 42 shows as User ID
     * 42.
     */
    fun displayLabel(): String =
        user?.displayLabel() ?: subjectDisplayLabel(subject)
}
