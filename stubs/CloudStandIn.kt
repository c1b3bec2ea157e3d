/*
 * Cloud stand-in: plain stand-ins, on 127.0.0.1 at a port chosen at start, for the four HTTP
 * services the app talks to beside the computer: the sign-in issuer (OpenID discovery, authorize,
 * token, userinfo, revoke), the account/billing API on the issuer host, the remote manager and
 * the app upgrade server. They are not rebuilds of those services: they hold just enough state
 * (issued codes and tokens, one unpaid account, pair codes, devices, tickets) to let the app's
 * clients run. Tokens are unsigned JWTs; the billing side never reports a paid plan. Handed the
 * computer stand-in, the remote manager answers from its live state: the endpoint's sessions are
 * its sessions, the project counts those in it, and the device, endpoint and project read "online"
 * while it runs and "offline" once it is closed (and with no computer stand-in at all).
 */
package com.zallaro.remote.stubs

import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** What the upgrade check answers: nothing, an optional update or a forced one. */
enum class UpgradeOffer { NONE, OPTIONAL, FORCED }

class CloudStandIn(
    /** The computer stand-in's relay base URL, handed out in connection tickets. */
    private val relayUrl: String,
    /** The computer stand-in's X25519 public key (base64), shown on its device and tickets. */
    private val hostPublicKey: String,
    private val upgradeOffer: UpgradeOffer = UpgradeOffer.NONE,
    private val apk: ByteArray = "stand-in APK".toByteArray(),
    val clientId: String = "dimremote-stand-in",
    /** The code the computer stand-in shows for pairing; claiming it links that computer. */
    val pairCode: String = (100000 + SecureRandom().nextInt(900000)).toString(),
    private val computerId: String = "computer-1",
    private val endpointId: String = "endpoint-1",
    private val projectId: String = "stand-in-project",
    private val computer: ComputerStandIn? = null,
) : Dispatcher() {
    /** Lists [computer] as the account's computer, relaying to it. */
    constructor(computer: ComputerStandIn, upgradeOffer: UpgradeOffer = UpgradeOffer.NONE, apk: ByteArray = "stand-in APK".toByteArray()) : this(
        computer.relayUrl, computer.hostPublicKey, upgradeOffer, apk,
        computerId = computer.computerId, endpointId = computer.endpointId, computer = computer,
    )

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val subject = "stand-in-user"
    private val scope = "openid profile email remote:read remote:connect"

    private class IssuedCode(val redirectUri: String, val challenge: String, val method: String, val nonce: String?)

    private val codes = mutableMapOf<String, IssuedCode>()
    private val accessTokens = mutableSetOf<String>()
    private val refreshTokens = mutableSetOf<String>()
    private var pairCodeClaimed = false
    private var computerLinked = false
    private val tickets = mutableMapOf<String, JsonObject>()

    // The one account: an unpaid subscription, an exhausted window, and one window reset voucher.
    private val subscriptionId = 1
    private var windowUsed = 1000.0
    private val monthlyUsed = 500.0
    private var windowVouchers = 1
    private val appliedResets = mutableMapOf<String, JsonObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(): CloudStandIn = apply {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl ?: return json(400, buildJsonObject { put("error", "invalid_request") })
        val path = url.encodedPath
        val method = request.method.orEmpty()
        val segments = url.pathSegments
        when {
            // OpenID Connect Discovery requires jwks_uri, response_types_supported,
            // subject_types_supported and id_token_signing_alg_values_supported in this document.
            // This stub returns only the issuer and four endpoints.
            path == "/.well-known/openid-configuration" -> json(200, buildJsonObject {
                put("issuer", baseUrl)
                put("authorization_endpoint", "$baseUrl/authorize")
                put("token_endpoint", "$baseUrl/token")
                put("userinfo_endpoint", "$baseUrl/userinfo")
                put("revocation_endpoint", "$baseUrl/revoke")
            })
            path == "/authorize" -> authorize(url)
            path == "/token" && method == "POST" -> token(form(request))
            path == "/revoke" && method == "POST" -> {
                refreshTokens.remove(form(request)["token"])
                json(200, buildJsonObject {})
            }
            path == "/upgrade/checkUpdate" && method == "POST" -> checkUpdate(request)
            path.startsWith("/upgrade/apk/") -> MockResponse().setBody(Buffer().write(apk))
                .setHeader("Content-Type", "application/vnd.android.package-archive")
            !authorized(request) -> if (path.startsWith("/api/")) {
                envelope(401, null, "unauthorized")
            } else {
                json(401, buildJsonObject { put("code", "unauthorized") })
            }
            path == "/userinfo" -> json(200, buildJsonObject {
                put("sub", subject)
                put("uid", subject)
                put("email", "user@stand-in.local")
                put("email_verified", true)
                put("name", "Stand-in User")
                put("preferred_username", "stand-in")
            })
            path == "/api/me/usage" -> envelope(200, buildJsonObject {
                putJsonObject("subscription") {
                    putJsonObject("subscription") {
                        put("id", subscriptionId)
                        put("status", "past_due")
                    }
                    putJsonObject("product") { put("name", "Stand-in plan") }
                }
                putJsonObject("credits") { put("subscription_bucket", bucket()) }
                put("resets", resets())
            })
            path == "/api/me/referral" -> envelope(200, buildJsonObject {
                put("eligible", true)
                put("aff_code", "STANDIN1")
                put("enabled", true)
                put("invited_count", 0)
                put("paid_count", 0)
                put("inviter_rebate_bp", 0)
                put("invitee_rebate_bp", 0)
            })
            path == "/api/me/usage-resets" -> envelope(200, buildJsonObject {
                putJsonObject("window") {
                    putJsonArray("batches") {
                        if (windowVouchers > 0) add(buildJsonObject {
                            put("grant_id", 1)
                            put("remaining", windowVouchers)
                            put("expires_at", later(30 * 86_400L))
                            put("scope_type", "account")
                            put("source_type", "admin_compensation")
                        })
                    }
                }
                putJsonObject("monthly_full") { putJsonArray("batches") {} }
            })
            path == "/api/me/usage-resets/apply" && method == "POST" -> applyReset(request)
            path == "/v1/remote/devices" -> json(200, buildJsonObject {
                putJsonArray("devices") { if (computerLinked) add(device()) }
            })
            segments.size == 5 && segments[2] == "endpoints" && segments[4] == "sessions" ->
                if (computerLinked && segments[3] == endpointId) {
                    json(200, buildJsonObject {
                        putJsonObject("endpoint") {
                            put("id", endpointId)
                            put("scope", "workspace")
                            put("status", status())
                        }
                        putJsonArray("sessions") {
                            computer?.sessionList().orEmpty().forEach { (session, project) ->
                                add(buildJsonObject {
                                    put("id", session.id); put("projectId", project); put("endpointId", endpointId)
                                    put("title", session.title.orEmpty()); put("lifecycle", session.lifecycle ?: "active")
                                    put("executionStatus", session.executionStatus ?: "idle"); put("updatedAt", session.updatedAt)
                                    put("preview", session.preview)
                                })
                            }
                        }
                    })
                } else {
                    json(404, buildJsonObject { put("code", "endpoint_not_found") })
                }
            path == "/v1/remote/connections" && method == "POST" -> createConnection(request)
            segments.size == 4 && segments[2] == "connections" && method == "DELETE" ->
                if (tickets.remove(segments[3]) != null) {
                    json(200, buildJsonObject { put("ok", true) })
                } else {
                    json(404, buildJsonObject { put("code", "ticket_not_found") })
                }
            segments.size == 5 && segments[2] == "pair-intents" && segments[4] == "claim" && method == "POST" ->
                claimPairIntent(segments[3], body(request))
            else -> json(404, buildJsonObject { put("code", "not_found") })
        }
    }

    private fun authorize(url: okhttp3.HttpUrl): MockResponse {
        val redirectUri = url.queryParameter("redirect_uri").orEmpty()
        val state = url.queryParameter("state").orEmpty()
        // Only the redirect URI's scheme prefix is checked, whereas OpenID Connect requires
        // redirect_uri to exactly match a pre-registered value.
        if (url.queryParameter("client_id") != clientId || !redirectUri.startsWith("dimremote://")) {
            return json(400, buildJsonObject { put("error", "unauthorized_client") })
        }
        val requested = url.queryParameter("scope").orEmpty().split(" ")
        // An absent method means plain; any other than plain or S256 is refused.
        val method = url.queryParameter("code_challenge_method") ?: "plain"
        // Every refusal here is reported as invalid_request, where RFC 6749 uses
        // unsupported_response_type for a wrong response_type. The state is also echoed, empty,
        // even when the request sent none.
        val location = if (url.queryParameter("response_type") != "code" || "openid" !in requested || method !in setOf("plain", "S256")) {
            "$redirectUri?error=invalid_request&state=$state"
        } else {
            val code = token()
            codes[code] = IssuedCode(
                redirectUri,
                url.queryParameter("code_challenge").orEmpty(),
                method,
                url.queryParameter("nonce"),
            )
            "$redirectUri?code=$code&state=$state"
        }
        return MockResponse().setResponseCode(302).setHeader("Location", location)
    }

    private fun token(form: Map<String, String>): MockResponse {
        if (form["client_id"] != clientId) return json(401, buildJsonObject { put("error", "invalid_client") })
        val nonce = when (form["grant_type"]) {
            "authorization_code" -> {
                val issued = codes.remove(form["code"]) ?: return invalidGrant()
                val verifier = form["code_verifier"].orEmpty()
                val challenge = if (issued.method == "plain") verifier else Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                // Only a non-empty verifier is required, whereas RFC 7636 requires one of 43 to
                // 128 characters.
                if (issued.redirectUri != form["redirect_uri"] || verifier.isEmpty() || challenge != issued.challenge) {
                    return invalidGrant()
                }
                issued.nonce
            }
            "refresh_token" -> {
                if (!refreshTokens.remove(form["refresh_token"])) return invalidGrant()
                null
            }
            else -> return json(400, buildJsonObject { put("error", "unsupported_grant_type") })
        }
        val now = Instant.now().epochSecond
        val access = jwt(buildJsonObject {
            put("iss", baseUrl); put("sub", subject); put("aud", clientId); put("scope", scope)
            put("iat", now); put("exp", now + 3600); put("jti", token())
        })
        val refresh = token()
        accessTokens += access
        refreshTokens += refresh
        return json(200, buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("id_token", jwt(buildJsonObject {
                put("iss", baseUrl); put("sub", subject); putJsonArray("aud") { add(JsonPrimitive(clientId)) }
                put("iat", now); put("exp", now + 3600)
                if (nonce != null) put("nonce", nonce)
            }))
            put("token_type", "Bearer")
            put("expires_in", 3600)
            put("scope", scope)
        })
    }

    private fun applyReset(request: RecordedRequest): MockResponse {
        val body = body(request)
        val key = body?.get("idempotency_key")?.jsonPrimitive?.contentOrNull
        val type = body?.get("reset_type")?.jsonPrimitive?.contentOrNull
        if (key.isNullOrBlank() || body["subscription_id"]?.jsonPrimitive?.intOrNull != subscriptionId) {
            return envelope(400, null, "unknown subscription or missing idempotency key")
        }
        appliedResets[key]?.let { previous ->
            return envelope(200, JsonObject(previous + ("replayed" to JsonPrimitive(true))))
        }
        when {
            type == "window" && windowVouchers > 0 -> {
                windowVouchers -= 1
                windowUsed = 0.0
            }
            type == "window" || type == "monthly_full" -> return envelope(422, null, "no reset available")
            else -> return envelope(400, null, "unknown reset_type")
        }
        val result = buildJsonObject {
            put("bucket", JsonObject(bucket() - "window_states"))
            put("window_states", window())
            put("resets", resets())
            put("replayed", false)
            put("applied_at", Instant.now().toString())
        }
        appliedResets[key] = result
        return envelope(200, result)
    }

    private fun createConnection(request: RecordedRequest): MockResponse {
        val body = body(request) ?: return json(400, buildJsonObject { put("code", "invalid_body") })
        fun field(name: String) = body[name]?.jsonPrimitive?.contentOrNull.orEmpty()
        if (!computerLinked || field("computerId") != computerId) {
            return json(403, buildJsonObject { put("code", "computer_not_authorized") })
        }
        if (field("clientDeviceId").isBlank() || field("clientPublicKey").isBlank()) {
            return json(400, buildJsonObject { put("code", "invalid_body") })
        }
        val id = token()
        val ticket = buildJsonObject {
            put("id", id)
            put("accountId", subject)
            put("computerId", computerId)
            put("clientDeviceId", field("clientDeviceId"))
            put("clientPublicKey", field("clientPublicKey"))
            put("hostPublicKey", hostPublicKey)
            put("relayUrl", relayUrl)
            put("expiresAt", later(300))
            body["initialRoute"]?.takeIf { it !is JsonNull }?.let { put("initialRoute", it) }
        }
        tickets[id] = ticket
        return json(200, buildJsonObject { put("ticket", ticket) })
    }

    private fun claimPairIntent(code: String, body: JsonObject?): MockResponse {
        if (code != pairCode || pairCodeClaimed) return json(404, buildJsonObject { put("code", "not_found") })
        val clientDeviceId = body?.get("clientDeviceId")?.jsonPrimitive?.contentOrNull
            ?: return json(400, buildJsonObject { put("code", "invalid_body") })
        pairCodeClaimed = true
        computerLinked = true
        return json(200, buildJsonObject {
            putJsonObject("authorizedClient") {
                put("id", token())
                put("deviceId", computerId)
                put("clientDeviceId", clientDeviceId)
                put("clientDeviceName", body["clientDeviceName"]?.jsonPrimitive?.contentOrNull.orEmpty())
                put("platform", body["platform"] ?: JsonNull)
                put("createdAt", Instant.now().toString())
            }
        })
    }

    private fun checkUpdate(request: RecordedRequest): MockResponse {
        val installed = body(request)?.get("version_code")?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            ?: return json(400, buildJsonObject { put("message", "version_code is required") })
        if (upgradeOffer == UpgradeOffer.NONE) return json(200, buildJsonObject { put("data", JsonNull) })
        val versionCode = installed + 1
        return json(200, buildJsonObject {
            putJsonObject("data") {
                put("version_code", versionCode)
                put("version_name", "stand-in $versionCode")
                put("download_url", "$baseUrl/upgrade/apk/DimRemote-$versionCode.apk")
                put("update_type", if (upgradeOffer == UpgradeOffer.FORCED) 1 else 0)
                put("features", "Stand-in build")
                put("official_site", JsonNull)
            }
        })
    }

    private fun status() = if (computer?.running == true) "online" else "offline"

    private fun device(): JsonObject = buildJsonObject {
        val now = Instant.now().toString()
        val status = status()
        put("id", computerId)
        put("name", "Stand-in computer")
        put("platform", "linux")
        put("publicKey", hostPublicKey)
        put("hostPublicKey", hostPublicKey)
        put("createdAt", now)
        put("lastSeenAt", now)
        put("status", status)
        putJsonArray("endpoints") {
            add(buildJsonObject {
                put("id", endpointId); put("label", "Workspace"); put("scope", "workspace")
                put("rootLabel", "project"); put("status", status)
            })
        }
        putJsonArray("projects") {
            add(buildJsonObject {
                put("id", projectId); put("computerId", computerId); put("endpointId", endpointId)
                put("name", "project"); put("rootLabel", "project"); put("status", status)
                put("sessionCount", computer?.sessionList().orEmpty().count { it.second == projectId })
            })
        }
    }

    private fun window(): JsonArray = buildJsonArray {
        add(buildJsonObject {
            put("window_duration_hours", 5)
            put("window_token_cap", 1000)
            put("window_token_used", windowUsed)
            put("window_started_at", JsonNull)
            put("window_expires_at", JsonNull)
        })
    }

    private fun bucket(): JsonObject = buildJsonObject {
        put("total_units", 500)
        put("used_units", monthlyUsed)
        put("remaining_units", 500 - monthlyUsed)
        put("expires_at", later(30 * 86_400L))
        put("window_states", window())
    }

    private fun resets(): JsonObject = buildJsonObject {
        putJsonObject("window") {
            put("available_count", windowVouchers)
            put("nearest_expires_at", if (windowVouchers > 0) JsonPrimitive(later(30 * 86_400L)) else JsonNull)
        }
        putJsonObject("monthly_full") {
            put("available_count", 0)
            put("nearest_expires_at", JsonNull)
        }
    }

    /**
     * Any issued access token is accepted for as long as the server runs, because the exp claim
     * set an hour ahead is never checked. A resource server validating bearer tokens would reject
     * it once expired.
     */
    private fun authorized(request: RecordedRequest): Boolean =
        request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() in accessTokens

    private fun invalidGrant() = json(400, buildJsonObject { put("error", "invalid_grant") })

    private fun envelope(status: Int, data: JsonElement?, message: String? = null) = json(status, buildJsonObject {
        put("success", status in 200..299)
        put("message", message)
        put("data", data ?: JsonNull)
    })

    private fun json(status: Int, body: JsonObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun body(request: RecordedRequest): JsonObject? =
        runCatching { Json.parseToJsonElement(request.body.readUtf8()) as? JsonObject }.getOrNull()

    private fun form(request: RecordedRequest): Map<String, String> = request.body.readUtf8().split("&")
        .filter { it.isNotEmpty() }
        .associate { pair ->
            val (name, value) = (pair.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun jwt(claims: JsonObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        return "$header.${encoder.encodeToString(claims.toString().toByteArray())}."
    }

    private fun token(): String = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)

    private fun later(seconds: Long): String = Instant.now().plusSeconds(seconds).toString()
}
