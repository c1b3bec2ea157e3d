package com.zallaro.remote.data.remote

/**
 * Tries name, then email, then preferredUsername, skipping null or blank ones and trimming the
 * pick. Falls back to the subject.
 */
internal fun RemoteUserInfo.displayLabel(): String =
    firstNonBlank(name, email, preferredUsername) ?: subjectDisplayLabel(subject)

/**
 * A subject containing "@" is shown as-is; otherwise it is prefixed, e.g. "42" becomes "User ID
 * 42".
 */
internal fun subjectDisplayLabel(subject: String): String =
    if (subject.contains("@")) subject else "User ID $subject"

/** Returns the first value that is neither null nor blank, trimmed. */
private fun firstNonBlank(vararg values: String?): String? =
    values.firstOrNull { !it.isNullOrBlank() }?.trim()

/** Same principal and same refresh token. */
internal fun remoteAuthRefreshGenerationMatches(
    current: RemoteAuthSession?,
    expected: RemoteAuthSession,
): Boolean =
    current != null &&
        current.issuer == expected.issuer &&
        current.clientId == expected.clientId &&
        current.subject == expected.subject &&
        current.refreshToken == expected.refreshToken

/** Same issuer, client and subject. */
internal fun remoteAuthPrincipalMatches(
    current: RemoteAuthSession?,
    expected: RemoteAuthSession,
): Boolean =
    current != null &&
        current.issuer == expected.issuer &&
        current.clientId == expected.clientId &&
        current.subject == expected.subject
