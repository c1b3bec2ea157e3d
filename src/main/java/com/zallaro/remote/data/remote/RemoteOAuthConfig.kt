/*
 * Holds the OAuth issuer, client ID and redirect URI, plus a default scope list. It also offers a
 * check that the required strings are set.
 */
package com.zallaro.remote.data.remote

data class RemoteOAuthConfig(
    val issuerBaseUrl: String,
    val clientId: String,
    val redirectUri: String,
    val scopes: List<String> = listOf(
        "openid",
        "profile",
        "email",
        "remote:read",
        "remote:connect",
    ),
) {
    /**
     * False if any of the three strings is empty or whitespace only; scopes are not checked.
     */
    val isConfigured: Boolean
        get() = issuerBaseUrl.isNotBlank() && clientId.isNotBlank() && redirectUri.isNotBlank()
}
