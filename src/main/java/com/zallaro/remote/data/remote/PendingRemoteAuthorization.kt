/*
 * Holds the code verifier, state and nonce together as one immutable value.
 */
package com.zallaro.remote.data.remote

data class PendingRemoteAuthorization(
    val codeVerifier: String,
    val state: String,
    val nonce: String,
)
