/*
 * Resolves the remote-manager and OAuth settings for each region, reading JVM system properties on
 * every access and falling back to the built-in defaults. oauthRegion reverses the mapping: it
 * normalizes an issuer URL and client id, then returns the first region whose current
 * configuration matches. Both regions read the same property names, so once the issuer property is
 * set, CN and GLOBAL resolve to the same issuer.
 */
package com.zallaro.remote.data.remote

/**
 * The JVM system properties dimremote.oauth.issuer, dimremote.oauth.clientId and
 * dimremote.manager.url, when set, stand in for the values below (a local stand-in server);
 * unset, the values here stand.
 */
object RemoteConfig {
    val defaultOAuthRegion = RemoteOAuthRegion.CN

    /**
     * A getter, so the property is read again on each access, and a later System.setProperty shows
     * up in the next result.
     */
    val manager: RemoteManagerConfig get() = RemoteManagerConfig(
        "dev".trim(),
        setting("dimremote.manager.url", "https://remote-manager.service.example").trimEnd(*charArrayOf())
    )

    val oauth: RemoteOAuthConfig
        get() = oauth(defaultOAuthRegion)

    fun oauth(region: RemoteOAuthRegion): RemoteOAuthConfig {
        return when (region) {
            RemoteOAuthRegion.CN -> RemoteOAuthConfig(
                issuerBaseUrl = setting("dimremote.oauth.issuer", "https://auth-cn.example").trimEnd('/'),
                clientId = setting("dimremote.oauth.clientId", "").trim(),
                redirectUri = "dimremote://oauth/callback".trim()
            )

            RemoteOAuthRegion.GLOBAL -> RemoteOAuthConfig(
                issuerBaseUrl = setting("dimremote.oauth.issuer", "https://auth-global.example").trimEnd('/'),
                clientId = setting("dimremote.oauth.clientId", "").trim(),
                redirectUri = "dimremote://oauth/callback".trim()
            )
        }
    }

    fun oauthRegion(issuerBaseUrl: String, clientId: String): RemoteOAuthRegion? {
        val normalizedIssuer = issuerBaseUrl.trimEnd('/')
        val normalizedClientId = clientId.trim()
        return RemoteOAuthRegion.entries.firstOrNull { region ->
            val config = oauth(region)
            config.issuerBaseUrl == normalizedIssuer && config.clientId == normalizedClientId
        }
    }

    /**
     * Only an unset property (null) falls back to the default. A property set to an empty string
     * is returned as is.
     */
    private fun setting(name: String, default: String): String = System.getProperty(name) ?: default
}
