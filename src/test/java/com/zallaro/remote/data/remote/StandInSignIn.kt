package com.zallaro.remote.data.remote

import com.zallaro.remote.stubs.CloudStandIn
import java.net.URI
import okhttp3.OkHttpClient
import okhttp3.Request

/** Points RemoteConfig's issuer at [cloud] through the system properties the app reads. */
internal fun useStandInIssuer(cloud: CloudStandIn) {
    System.setProperty("dimremote.oauth.issuer", cloud.baseUrl)
    System.setProperty("dimremote.oauth.clientId", cloud.clientId)
}

/** Stops [cloud] and drops the settings, so later tests see the app's own values. */
internal fun stopStandIn(cloud: CloudStandIn) {
    cloud.stop()
    System.clearProperty("dimremote.oauth.issuer")
    System.clearProperty("dimremote.oauth.clientId")
}

/** Follows the authorize redirect as the browser would; returns the callback URI. */
internal suspend fun authorizeInBrowser(client: RemoteOAuthClient): Pair<String, PendingRemoteAuthorization> {
    val request = client.createAuthorizationRequest()
    val http = OkHttpClient.Builder().followRedirects(false).build()
    val location = http.newCall(Request.Builder().url(request.url).build()).execute().use { it.header("Location") }
    return requireNotNull(location) to request.pending
}

/** Signs in against [cloud] the way the app does, with the code from the callback. */
internal suspend fun signInToStandIn(cloud: CloudStandIn): RemoteAuthSession {
    useStandInIssuer(cloud)
    val client = RemoteOAuthClient(RemoteConfig.oauth)
    val (callback, pending) = authorizeInBrowser(client)
    val code = URI(callback).query.split("&").first { it.startsWith("code=") }.removePrefix("code=")
    return client.exchangeCode(code, pending)
}
