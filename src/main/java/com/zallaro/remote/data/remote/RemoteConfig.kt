package com.zallaro.remote.data.remote

object RemoteConfig {
    val defaultOAuthRegion = RemoteOAuthRegion.CN

    val manager = RemoteManagerConfig(
        "dev".trim(),
        "https://remote-manager.service.example".trimEnd(*charArrayOf())
    )

    val oauth: RemoteOAuthConfig
        get() = oauth(defaultOAuthRegion)

    fun oauth(region: RemoteOAuthRegion): RemoteOAuthConfig {
        return when (region) {
            RemoteOAuthRegion.CN -> RemoteOAuthConfig(
                issuerBaseUrl = "https://auth-cn.example".trimEnd(*charArrayOf()),
                clientId = "".trim(),
                redirectUri = "dimremote://oauth/callback".trim()
            )

            RemoteOAuthRegion.GLOBAL -> RemoteOAuthConfig(
                issuerBaseUrl = "https://auth-global.example".trimEnd(*charArrayOf()),
                clientId = "".trim(),
                redirectUri = "dimremote://oauth/callback".trim()
            )
        }
    }

    fun oauthRegion(issuerBaseUrl: String, clientId: String): RemoteOAuthRegion? {
        val normalizedIssuer = issuerBaseUrl.trimEnd(*charArrayOf())
        val normalizedClientId = clientId.trim()
        return RemoteOAuthRegion.entries.firstOrNull { region ->
            val config = oauth(region)
            config.issuerBaseUrl == normalizedIssuer && config.clientId == normalizedClientId
        }
    }
}
