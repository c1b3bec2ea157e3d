/*
 * Runs an OpenID Connect authorization-code login with PKCE and keeps the resulting session
 * usable. createAuthorizationRequest builds the browser URL together with a pending verifier,
 * state and nonce. The caller must keep that pending value and pass it to extractAuthorizationCode
 * and then exchangeCode. The code exchange, refresh and user-info steps share one path: the token
 * endpoint is called, the tokens are validated, and the userinfo endpoint is read. Every HTTP call
 * goes through executeText, and endpoints come from a per-issuer discovery cache guarded by a
 * mutex. The top-level functions decide whether a refresh failure should end the session.
 */
package com.zallaro.remote.data.remote

import android.net.Uri
import com.zallaro.remote.DebugNetworkLog
import com.zallaro.remote.logging.AppLogger
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default delay list gives three discovery attempts: an initial try, then retries after 250 ms
 * and after 1000 ms.
 */
class RemoteOAuthClient(
    private val config: RemoteOAuthConfig,
    private val http: OkHttpClient = OkHttpClient(),
    private val discoveryRetryDelaysMillis: List<Long> = listOf(250, 1_000)
) {
    /**
     * Unknown keys are ignored, so extra fields in discovery, token, userinfo or error JSON do not
     * fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Supplies the random bytes for the PKCE verifier, the state and the nonce.
     */
    private val random = SecureRandom()
    /**
     * Serializes fetchDiscovery, so concurrent callers share one fetch per issuer and the plain
     * map below is only touched under the lock.
     */
    private val discoveryMutex = Mutex()
    /**
     * Keyed by the issuer URL with trailing slashes trimmed. Only successful, issuer-matching
     * documents are stored, and nothing here removes them.
     */
    private val cachedDiscoveries = mutableMapOf<String, DiscoveryResponse>()

    suspend fun createAuthorizationRequest(): RemoteAuthorizationRequest = withContext(Dispatchers.IO) {
        require(config.isConfigured) { "remote OAuth config is incomplete" }
        val discovery = fetchDiscovery()
        // 32 random bytes give a 43-character unpadded base64url verifier, and 24 bytes give
        // 32-character state and nonce values.
        val pending = PendingRemoteAuthorization(
            codeVerifier = randomUrlToken(32),
            state = randomUrlToken(24),
            nonce = randomUrlToken(24)
        )
        // toHttpUrl throws if the discovered endpoint is not a valid URL. The query builder
        // encodes each value, and the scopes are joined with single spaces.
        val url = discovery.authorizationEndpoint.toHttpUrl().newBuilder()
            .addQueryParameter("response_type", "code")
            .addQueryParameter("client_id", config.clientId)
            .addQueryParameter("redirect_uri", config.redirectUri)
            .addQueryParameter("scope", config.scopes.joinToString(" "))
            .addQueryParameter("code_challenge", codeChallenge(pending.codeVerifier))
            .addQueryParameter("code_challenge_method", "S256")
            .addQueryParameter("state", pending.state)
            .addQueryParameter("nonce", pending.nonce)
            .build()
            .toString()
        RemoteAuthorizationRequest(url, pending)
    }

    /**
     * The error parameter is checked first, so a provider rejection is reported even when state is
     * absent. No code is returned unless the callback state equals the pending state exactly.
     */
    fun extractAuthorizationCode(uri: Uri, pending: PendingRemoteAuthorization): String {
        uri.getQueryParameter("error")?.let { throw RemoteAuthError.AuthorizationRejected(it) }
        val state = uri.getQueryParameter("state") ?: throw RemoteAuthError.InvalidCallback("missing state")
        if (state != pending.state) throw RemoteAuthError.InvalidCallback("state mismatch")
        return uri.getQueryParameter("code") ?: throw RemoteAuthError.InvalidCallback("missing authorization code")
    }

    /**
     * The issuer checked against the id_token is the discovery document's issuer string, falling
     * back to the configured base URL when discovery omits it.
     */
    suspend fun exchangeCode(code: String, pending: PendingRemoteAuthorization): RemoteAuthSession = withContext(Dispatchers.IO) {
        require(config.isConfigured) { "remote OAuth config is incomplete" }
        val discovery = fetchDiscovery()
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("client_id", config.clientId)
            .add("redirect_uri", config.redirectUri)
            .add("code", code)
            .add("code_verifier", pending.codeVerifier)
            .build()
        // This is the only caller that passes a nonce, so the nonce is checked only for the
        // initial login.
        validateTokenResponse(discovery.issuer ?: config.issuerBaseUrl, requestToken(discovery.tokenEndpoint, body), pending.nonce, config.clientId).withUserInfo(discovery)
    }

    /**
     * Discovery uses the configured issuer, but validation uses the issuer and client id stored in
     * the session. No nonce is expected on refreshed id_tokens.
     */
    suspend fun refresh(session: RemoteAuthSession): RemoteAuthSession = withContext(Dispatchers.IO) {
        val discovery = fetchDiscovery()
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("client_id", session.clientId)
            .add("refresh_token", session.refreshToken)
            .build()
        val token = requestToken(discovery.tokenEndpoint, body)
        // A response without a usable access token returns the old session unchanged, with no
        // validation and no userinfo call.
        if (token.accessToken.isNullOrBlank()) return@withContext session
        validateTokenResponse(session.issuer, token, expectedNonce = null, expectedClientId = session.clientId).let {
            it.copy(refreshToken = token.refreshToken ?: session.refreshToken)
        }.withUserInfo(discovery)
    }

    /**
     * Discovery is resolved from the session's own issuer rather than the configured one, and only
     * the user profile is refreshed.
     */
    suspend fun enrichUserInfo(session: RemoteAuthSession): RemoteAuthSession = withContext(Dispatchers.IO) {
        val discovery = fetchDiscovery(session.issuer)
        session.withUserInfo(discovery)
    }

    /**
     * The revocation response status is not inspected, because executeText returns non-2xx
     * responses instead of throwing. Only transport failures and cancellation propagate.
     */
    suspend fun revoke(session: RemoteAuthSession) {
        withContext(Dispatchers.IO) {
            require(config.isConfigured) { "remote OAuth config is incomplete" }
            val discovery = fetchDiscovery()
            val body = FormBody.Builder()
                .add("client_id", config.clientId)
                .add("token", session.refreshToken)
                .add("token_type_hint", "refresh_token")
                .build()
            executeText(
                call = "oauth.revoke",
                request = Request.Builder()
                    .url(discovery.revocationEndpoint)
                    .header("Accept", "application/json")
                    .post(body)
                    .build(),
                requestBody = DebugNetworkLog.formBodyToString(body)
            )
        }
    }

    internal suspend fun fetchDiscovery(issuerBaseUrl: String = config.issuerBaseUrl): DiscoveryResponse = discoveryMutex.withLock {
        val normalized = issuerBaseUrl.trimEnd('/')
        if (normalized.isBlank()) throw RemoteAuthError.InvalidToken("missing issuer")
        // A cache hit returns without any network call.
        cachedDiscoveries[normalized]?.let { return@withLock it }
        val url = "$normalized/.well-known/openid-configuration".toHttpUrlOrNull()
            ?: throw RemoteAuthError.InvalidToken("invalid issuer")
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .get()
            .build()
        // One initial attempt plus one retry per configured delay.
        for (attempt in 0..discoveryRetryDelaysMillis.size) {
            val response = try {
                executeText("oauth.discovery", request)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On the last attempt the transport exception is rethrown as-is rather than
                // wrapped.
                if (attempt == discoveryRetryDelaysMillis.size) throw error
                delay(discoveryRetryDelaysMillis[attempt])
                continue
            }
            if (response.isSuccessful) {
                // Decoding happens outside the try, so a malformed document fails immediately and
                // is not retried.
                val discovery = json.decodeFromString<DiscoveryResponse>(response.body)
                val discoveredIssuer = discovery.issuer?.trimEnd('/')
                // A document without an issuer is accepted. One with an issuer must match after
                // trailing slashes are trimmed.
                if (discoveredIssuer != null && discoveredIssuer != normalized) {
                    throw RemoteAuthError.InvalidToken("discovery issuer mismatch")
                }
                // Failed lookups leave no entry, so the next call fetches again.
                cachedDiscoveries[normalized] = discovery
                return@withLock discovery
            }
            // Non-retryable statuses such as 404 fail on the first attempt. A 503 is retried until
            // the delays run out.
            if (!response.code.remoteOAuthIsRetryableStatus() || attempt == discoveryRetryDelaysMillis.size) {
                throw RemoteAuthError.Http(response.code, "discovery_failed")
            }
            // Retry-After takes priority over the configured delay. For example, "Retry-After: 2"
            // waits 2000 ms instead of 250 ms.
            delay(response.retryAfterMillis ?: discoveryRetryDelaysMillis[attempt])
        }
        // Never reached: the final attempt always returns, throws, or rethrows, but the compiler
        // needs a terminating expression.
        error("discovery retry loop must return or throw")
    }

    /**
     * Performs a blocking call, so callers invoke it from the IO dispatcher. A non-2xx status
     * becomes an Http error carrying the server's OAuth error code when one is present.
     */
    internal fun requestToken(tokenEndpoint: String, body: FormBody): TokenResponse {
        val text = executeText(
            call = "oauth.token",
            request = Request.Builder()
                .url(tokenEndpoint)
                .header("Accept", "application/json")
                .post(body)
                .build(),
            requestBody = DebugNetworkLog.formBodyToString(body)
        )
        if (!text.isSuccessful) throw tokenError(text.code, text.body)
        return try {
            json.decodeFromString(text.body)
        } catch (error: SerializationException) {
            // Only serialization failures are mapped to InvalidToken. Other exceptions propagate
            // unchanged.
            throw RemoteAuthError.InvalidToken("invalid token response")
        }
    }

    /**
     * The trimmed sub must equal expectedSubject, so a null expectedSubject always fails. Optional
     * fields are trimmed, and blank values become null.
     */
    private fun fetchUserInfo(userInfoEndpoint: String, accessToken: String, expectedSubject: String?): RemoteUserInfo {
        val text = executeText(
            call = "oauth.userinfo",
            request = Request.Builder()
                .url(userInfoEndpoint)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $accessToken")
                .get()
                .build()
        )
        if (!text.isSuccessful) throw tokenError(text.code, text.body)
        // A decode failure here propagates unwrapped.
        val info = json.decodeFromString<UserInfoResponse>(text.body)
        val subject = info.subject?.trim() ?: throw RemoteAuthError.InvalidToken("userinfo missing sub")
        if (subject != expectedSubject) throw RemoteAuthError.InvalidToken("userinfo sub mismatch")
        return RemoteUserInfo(
            subject = subject,
            uid = info.uid?.trim()?.takeIf { it.isNotEmpty() },
            email = info.email?.trim()?.takeIf { it.isNotEmpty() },
            emailVerified = info.emailVerified,
            name = info.name?.trim()?.takeIf { it.isNotEmpty() },
            preferredUsername = info.preferredUsername?.trim()?.takeIf { it.isNotEmpty() },
            picture = info.picture?.trim()?.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Uses blocking execute and reads the whole body as a string. A non-2xx status is returned as
     * data with isSuccessful false; only transport failures throw.
     */
    internal fun executeText(
        call: String,
        request: Request,
        requestBody: String? = null
    ): LoggedHttpResponse {
        DebugNetworkLog.httpRequest(call, request, requestBody)
        val startedAt = System.nanoTime()
        try {
            // use closes the response even when logging or header parsing throws.
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                DebugNetworkLog.httpResponse(call, response, body, DebugNetworkLog.elapsedMs(startedAt))
                // Failed statuses are logged with the request id and Retry-After headers when the
                // server sends them.
                if (!response.isSuccessful) {
                    AppLogger.warn(
                        category = "network",
                        message = "OAuth HTTP request failed",
                        metadata = mapOf(
                            "call" to call,
                            "status" to response.code.toString(),
                            "url" to response.request.url.toString()
                        ) + listOfNotNull(
                            response.header("x-oneapi-request-id")?.let { requestId -> "requestId" to requestId },
                            response.header("Retry-After")?.let { retryAfter -> "retryAfter" to retryAfter }
                        ).toMap()
                    )
                }
                // Retry-After in seconds, capped at five seconds.
                val retryAfterMillis = response.header("Retry-After")
                    ?.trim()
                    ?.toDoubleOrNull()
                    ?.takeIf { it >= 0.0 }
                    ?.let { (it * 1_000).toLong().coerceAtMost(5_000L) }
                // For example, "1.5" gives 1500, "30" is capped to 5000, and a negative or
                // HTTP-date value gives null.
                return LoggedHttpResponse(response.code, response.isSuccessful, body, retryAfterMillis)
            }
        } catch (error: Exception) {
            // Every failure is recorded in the debug log, but cancellation skips the warning. The
            // original exception is always rethrown.
            DebugNetworkLog.httpFailure(call, request, error, DebugNetworkLog.elapsedMs(startedAt))
            if (error !is CancellationException) {
                AppLogger.warn(
                    category = "network",
                    message = "OAuth transport failed",
                    metadata = mapOf(
                        "call" to call,
                        "url" to request.url.toString()
                    ),
                    throwable = error
                )
            }
            throw error
        }
    }

    /**
     * The checks run in a fixed order: tokens present, sub claim, scopes, access-token audience,
     * id_token, then expiry. The first failure wins. Any non-auth exception, such as bad base64 or
     * a non-object payload, is converted to InvalidToken.
     */
    internal fun validateTokenResponse(
        issuer: String,
        response: TokenResponse,
        expectedNonce: String?,
        expectedClientId: String
    ): RemoteAuthSession {
        return try {
            val accessToken = response.accessToken ?: throw RemoteAuthError.InvalidToken("missing access_token")
            if (accessToken.isBlank()) throw RemoteAuthError.InvalidToken("missing access_token")
            val refreshToken = response.refreshToken ?: throw RemoteAuthError.InvalidToken("missing refresh_token")
            if (refreshToken.isBlank()) throw RemoteAuthError.InvalidToken("missing refresh_token")
            // Claims are read from the access token's payload segment only.
            val claims = jwtPayload(accessToken)
            val subject = claims.stringClaim("sub") ?: throw RemoteAuthError.InvalidToken("missing sub")
            // The response's scope field wins over the token's scope claim. If neither is present,
            // parseScopes throws.
            val scopes = parseScopes(response.scope ?: claims.stringClaim("scope"))
            requireScopes(scopes)
            requireAudienceIfPresent(claims, expectedClientId)
            validateIDToken(
                issuer = issuer,
                idToken = response.idToken,
                expectedSubject = subject,
                expectedNonce = expectedNonce,
                expectedClientId = expectedClientId
            )
            // A positive expires_in counts from now; otherwise the exp claim is used. For example,
            // expires_in 3600 gives now plus one hour as an ISO-8601 string.
            val expiresAt = response.expiresIn?.takeIf { it > 0 }?.let {
                Instant.now().plusSeconds(it).toString()
            } ?: claims.longClaim("exp")?.let { Instant.ofEpochSecond(it).toString() }
                ?: throw RemoteAuthError.InvalidToken("missing expiry")
            // There is a 60-second margin: a token with 45 seconds left is rejected as expired.
            if (Instant.parse(expiresAt) <= Instant.now().plusSeconds(60)) {
                throw RemoteAuthError.InvalidToken("token already expired")
            }
            RemoteAuthSession(issuer, expectedClientId, subject, accessToken, refreshToken, expiresAt, scopes)
        } catch (error: RemoteAuthError) {
            throw error
        } catch (error: Exception) {
            // For example, a payload that is not valid base64 yields "invalid token contract:
            // IllegalArgumentException".
            throw RemoteAuthError.InvalidToken("invalid token contract: ${error::class.java.simpleName}")
        }
    }

    /**
     * Declared inside the client so it can reach fetchUserInfo. The returned copy carries the
     * profile whose sub matched the session subject.
     */
    internal fun RemoteAuthSession.withUserInfo(discovery: DiscoveryResponse): RemoteAuthSession {
        val endpoint = discovery.userInfoEndpoint?.trim().orEmpty().ifBlank {
            throw RemoteAuthError.InvalidToken("missing userinfo_endpoint")
        }
        return copy(user = fetchUserInfo(endpoint, accessToken, subject))
    }

    private fun validateIDToken(
        issuer: String,
        idToken: String?,
        expectedSubject: String,
        expectedNonce: String?,
        expectedClientId: String
    ) {
        val token = idToken?.trim()?.takeIf { it.isNotEmpty() } ?: throw RemoteAuthError.InvalidToken("missing id_token")
        val claims = jwtPayload(token)
        val tokenIssuer = claims.stringClaim("iss") ?: throw RemoteAuthError.InvalidToken("id_token missing iss")
        // This is an exact string comparison, so a trailing-slash difference between the id_token
        // iss and the issuer fails.
        if (tokenIssuer != issuer) throw RemoteAuthError.InvalidToken("id_token issuer mismatch")
        val tokenSubject = claims.stringClaim("sub") ?: throw RemoteAuthError.InvalidToken("id_token missing sub")
        if (tokenSubject != expectedSubject) throw RemoteAuthError.InvalidToken("id_token sub mismatch")
        val audiences = claims.stringListClaim("aud") ?: throw RemoteAuthError.InvalidToken("id_token missing aud")
        // aud may be a single string or an array. The client id must appear among the trimmed,
        // non-empty entries.
        if (expectedClientId !in audiences) throw RemoteAuthError.InvalidToken("id_token audience mismatch")
        val expiresAt = claims.longClaim("exp") ?: throw RemoteAuthError.InvalidToken("id_token missing exp")
        if (Instant.ofEpochSecond(expiresAt) <= Instant.now().plusSeconds(60)) {
            throw RemoteAuthError.InvalidToken("id_token already expired")
        }
        // When expectedNonce is null the nonce claim is ignored, which is the refresh case.
        if (expectedNonce != null && claims.stringClaim("nonce") != expectedNonce) {
            throw RemoteAuthError.InvalidToken("id_token nonce mismatch")
        }
    }

    /**
     * All three scopes are required. Missing ones are reported in list order, for example "missing
     * scope: remote:read remote:connect".
     */
    private fun requireScopes(scopes: List<String>) {
        val required = listOf("email", "remote:read", "remote:connect")
        val missing = required.filterNot { it in scopes }
        if (missing.isNotEmpty()) {
            throw RemoteAuthError.InvalidToken("missing scope: ${missing.joinToString(" ")}")
        }
    }

    /**
     * An absent aud claim, or one with no string values, passes. Otherwise the client id must be
     * among the values.
     */
    private fun requireAudienceIfPresent(claims: JsonObject, expectedClientId: String) {
        val audiences = claims["aud"] ?: return
        val values = when (audiences) {
            is JsonArray -> audiences.mapNotNull { it.jsonPrimitive.contentOrNull }
            else -> listOfNotNull(audiences.jsonPrimitive.contentOrNull)
        }
        if (values.isNotEmpty() && expectedClientId !in values) {
            throw RemoteAuthError.InvalidToken("audience mismatch")
        }
    }

    /**
     * A body that is not an OAuth error object falls back to the code "token_failed".
     */
    internal fun tokenError(status: Int, text: String): RemoteAuthError {
        val parsed = runCatching { json.decodeFromString<OAuthErrorResponse>(text) }.getOrNull()
        return RemoteAuthError.Http(status, parsed?.error ?: "token_failed")
    }

    /**
     * Needs at least two dot-separated parts and decodes the second as base64url, which the
     * decoder accepts without padding. A payload that is not a JSON object throws, and the caller
     * wraps that.
     */
    private fun jwtPayload(token: String): JsonObject {
        val parts = token.split(".")
        if (parts.size < 2) throw RemoteAuthError.InvalidToken("access token is not a JWT")
        val bytes = Base64.getUrlDecoder().decode(parts[1])
        return json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
    }

    /**
     * Missing, null or blank claims all read as null.
     */
    private fun JsonObject.stringClaim(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun JsonObject.longClaim(name: String): Long? =
        this[name]?.jsonPrimitive?.longOrNull

    /**
     * Returns null when the claim is absent or every entry is blank, so callers treat both the
     * same as a missing claim.
     */
    private fun JsonObject.stringListClaim(name: String): List<String>? {
        val element = this[name] ?: return null
        return when (element) {
            is JsonArray -> element.mapNotNull { it.jsonPrimitive.contentOrNull }
            else -> listOfNotNull(element.jsonPrimitive.contentOrNull)
        }.map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
    }

    /**
     * For example, "email  email remote:read" gives [email, remote:read].
     */
    private fun parseScopes(scope: String?): List<String> {
        val value = scope ?: throw RemoteAuthError.InvalidToken("missing scope")
        return value.split(" ").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    private fun randomUrlToken(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        random.nextBytes(bytes)
        // Unpadded URL-safe output can go into query strings without escaping.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * S256 challenge: the unpadded base64url encoding of the verifier's SHA-256 digest, always 43
     * characters.
     */
    private fun codeChallenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }
}

// A refresh failure ends the session only when some auth error in the cause chain marks the
// credentials as rejected, and none of them is a transient (retryable) HTTP status.
internal fun remoteAuthRefreshFailureInvalidatesSession(error: Throwable): Boolean {
    // Collects every RemoteAuthError along the cause chain, including the error itself.
    val authErrors = generateSequence(error) { it.cause }.filterIsInstance<RemoteAuthError>().toList()
    // A retryable status anywhere in the chain outweighs any invalidating error, so transient
    // outages keep the session.
    if (authErrors.any { it is RemoteAuthError.Http && it.status.remoteOAuthIsRetryableStatus() }) return false
    // Failures with no auth error in the chain, such as plain IO exceptions, never end the
    // session.
    if (authErrors.isEmpty()) return false
    return authErrors.any { authError ->
        when (authError) {
            is RemoteAuthError.InvalidToken -> true
            is RemoteAuthError.Http -> {
                // For example, Http(400, "invalid_grant") returns true, while Http(503,
                // "invalid_grant") already returned false above.
                authError.status == 401 ||
                    authError.code == "invalid_client" ||
                    authError.code == "invalid_grant" ||
                    authError.code == "invalid_token"
            }
            else -> false
        }
    }
}

/**
 * Treats 408, 429 and any 5xx status as transient.
 */
internal fun Int.remoteOAuthIsRetryableStatus(): Boolean = this == 408 || this == 429 || this in 500..599
