/*
 * Builds the string keys `SeenStore` uses and declares its DataStore file. A principal key is the
 * lowercase hex SHA-256 of the normalized issuer, client id and subject, so those identity values
 * are not written as keys themselves. Scope and session keys join that principal key with a
 * computer id or session key through length prefixing. Blank inputs throw
 * `IllegalArgumentException`.
 */
@file:JvmName("SeenStoreKt")

package com.zallaro.remote.data.seen

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest

internal val Context.seenDataStore: DataStore<Preferences> by preferencesDataStore(name = "dim_remote_seen")

fun remoteSeenPrincipalKey(issuer: String, clientId: String, subject: String): String {
    val normalizedIssuer = issuer.trim().trimEnd('/').lowercase()
    require(normalizedIssuer.isNotBlank()) { "issuer is required" }
    val normalizedClientId = clientId.trim()
    require(normalizedClientId.isNotBlank()) { "clientId is required" }
    val normalizedSubject = subject.trim()
    require(normalizedSubject.isNotBlank()) { "subject is required" }
    val digest = MessageDigest.getInstance("SHA-256").digest(
        lengthPrefixedSeenKey(listOf(normalizedIssuer, normalizedClientId, normalizedSubject)).toByteArray()
    )
    // Each byte is masked to 0..255 and printed as two hex digits, giving a 64-character key.
    return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

fun remoteSeenComputerScopeKey(principalKey: String, computerId: String): String {
    require(principalKey.isNotBlank()) { "principalKey is required" }
    require(computerId.isNotBlank()) { "computerId is required" }
    // For example, principal "ab" and computer "c" give "2:ab1:c".
    return lengthPrefixedSeenKey(listOf(principalKey, computerId))
}

fun remoteSeenSessionStateKey(principalKey: String, sessionKey: String): String {
    require(principalKey.isNotBlank()) { "principalKey is required" }
    require(sessionKey.isNotBlank()) { "sessionKey is required" }
    return lengthPrefixedSeenKey(listOf(principalKey, sessionKey))
}

// Prefixes each part with its length so different part lists cannot join to the same key.
private fun lengthPrefixedSeenKey(parts: List<String>): String =
    parts.joinToString(separator = "") { part -> "${part.length}:$part" }
