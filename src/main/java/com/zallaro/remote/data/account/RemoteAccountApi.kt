/*
 * Sends authorized account requests and supplies the JSON field readers that the wire parser
 * relies on. Each public fetch first goes through authorized, which picks or refreshes a session.
 * It then goes through parse, which turns any other exception raised while reading the reply into
 * a CONTRACT AccountApiError of that endpoint. The companion holds the shared Json settings,
 * issuer normalization and the mapping from HTTP status to error category. The top-level
 * extensions read typed fields from kotlinx JsonObject values and throw IllegalArgumentException
 * on a bad shape.
 */
package com.zallaro.remote.data.account

import com.zallaro.remote.data.remote.RemoteAuthSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * Account calls on the issuer host with the stored session's access token. An expired session is
 * refreshed first, and a 401 reply is retried once with a refreshed session.
 */
class RemoteAccountApi internal constructor(
    private val loadSession: () -> RemoteAuthSession?,
    private val refreshSession: suspend (RemoteAuthSession) -> RemoteAuthSession?,
    internal val http: OkHttpClient = OkHttpClient(),
) {
    suspend fun fetchUsage(): AccountUsage =
        authorized(AccountEndpoint.USAGE) { parse(AccountEndpoint.USAGE) { fetchUsageRequest(it) } }

    suspend fun fetchReferral(): AccountReferral =
        authorized(AccountEndpoint.REFERRAL) { parse(AccountEndpoint.REFERRAL) { fetchReferralRequest(it) } }

    suspend fun fetchResetBatches(): UsageResetBatches =
        authorized(AccountEndpoint.RESET_BATCHES) { parse(AccountEndpoint.RESET_BATCHES) { fetchResetBatchesRequest(it) } }

    /**
     * The idempotency key is captured by the lambda, so a 401 retry in authorized sends the same
     * key again.
     */
    suspend fun applyReset(subscriptionId: Int, type: UsageResetType, idempotencyKey: String): UsageResetApplyResult =
        authorized(AccountEndpoint.RESET_APPLY) { applyReset(it, subscriptionId, type, idempotencyKey) }

    /**
     * Moves the blocking HTTP call onto the IO dispatcher, so callers may suspend from any thread.
     */
    internal suspend fun requestJson(
        session: RemoteAuthSession,
        endpoint: AccountEndpoint,
        path: String,
        body: String? = null,
    ): JsonElement = withContext(Dispatchers.IO) { requestJsonBody(this@RemoteAccountApi, session, endpoint, path, body) }

    /** Shape errors of the reply become contract errors of [endpoint]; AccountApiError passes as is. */
    internal suspend fun <T> parse(endpoint: AccountEndpoint, block: suspend () -> T): T =
        try {
            block()
        } catch (error: AccountApiError) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Anything else, such as the IllegalArgumentException from obj or requiredCount, is
            // wrapped with no status and the original as cause.
            throw AccountApiError(null, error.message, endpoint, AccountErrorCategory.CONTRACT, cause = error)
        }

    /**
     * Makes at most two attempts. Only an AccountApiError with status 401 triggers one refresh and
     * a second run, whose errors propagate unchanged. If that refresh returns null, the original
     * 401 error is thrown.
     */
    private suspend fun <T> authorized(endpoint: AccountEndpoint, block: suspend (RemoteAuthSession) -> T): T {
        val stored = loadSession() ?: throw authRequired(endpoint)
        // An expired stored session is refreshed before any request is sent; a failed refresh ends
        // in an AUTH error without a request.
        val session = if (stored.isExpired()) refreshSession(stored) ?: throw authRequired(endpoint) else stored
        return try {
            block(session)
        } catch (error: AccountApiError) {
            if (error.status != 401) throw error
            block(refreshSession(session) ?: throw error)
        }
    }

    /**
     * This error has no HTTP status, so it is never retried as a 401.
     */
    private fun authRequired(endpoint: AccountEndpoint) =
        AccountApiError(null, "remote auth required", endpoint, AccountErrorCategory.AUTH)

    companion object {
        // Unknown reply fields are ignored, so extra server fields do not break decoding.
        internal val JSON = Json { ignoreUnknownKeys = true }
        internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /** The issuer without surrounding blanks or trailing slashes; a malformed URL throws. */
        fun normalizedIssuer(issuer: String): String =
            issuer.trim().trimEnd('/').also { it.toHttpUrl() }

        /** Scheme, host and port of the issuer, e.g. "https://auth.example/tenant" gives "https://auth.example". */
        fun issuerOrigin(issuer: String): String =
            normalizedIssuer(issuer).toHttpUrl().newBuilder().encodedPath("/").build().toString().trimEnd('/')

        /** 401 AUTH, 403 FORBIDDEN, 429 RATE_LIMITED, 5xx SERVER, other 4xx INVALID_REQUEST; a 2xx failure is CONTRACT. */
        internal fun categoryFor(status: Int): AccountErrorCategory = when {
            // The specific codes are tested before the 500 and 400 ranges, so 401, 403 and 429
            // never fall into INVALID_REQUEST; any status below 400, such as 302, ends as
            // CONTRACT.
            status == 401 -> AccountErrorCategory.AUTH
            status == 403 -> AccountErrorCategory.FORBIDDEN
            status == 429 -> AccountErrorCategory.RATE_LIMITED
            status >= 500 -> AccountErrorCategory.SERVER
            status >= 400 -> AccountErrorCategory.INVALID_REQUEST
            else -> AccountErrorCategory.CONTRACT
        }
    }
}

/**
 * Only casts: a JSON null or a value of another type throws IllegalArgumentException naming the
 * label.
 */
internal fun JsonElement.obj(label: String): JsonObject = this as? JsonObject ?: throw IllegalArgumentException("$label must be an object")
internal fun JsonElement.array(label: String): JsonArray = this as? JsonArray ?: throw IllegalArgumentException("$label must be an array")
internal fun JsonObject.optionalObject(key: String): JsonObject? = this[key] as? JsonObject
/**
 * The value is trimmed and a blank result counts as absent. A JSON number or boolean reads as its
 * text, while null, objects and arrays give null.
 */
internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
internal fun JsonObject.boolean(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.number(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
/**
 * Fractional values or values outside the Int range give null rather than a rounded number.
 */
internal fun JsonObject.integer(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

internal fun JsonObject.requiredNumber(key: String, label: String): Double =
    number(key) ?: throw IllegalArgumentException("$label missing $key")

internal fun JsonObject.requiredBoolean(key: String, label: String): Boolean =
    boolean(key) ?: throw IllegalArgumentException("$label missing $key")

/**
 * Missing, non-integer and negative values all throw the same "invalid" message, e.g. for -1 or
 * 2.5.
 */
internal fun JsonObject.requiredCount(key: String, label: String): Int =
    integer(key)?.takeIf { it >= 0 } ?: throw IllegalArgumentException("$label invalid $key")

/**
 * Separates three cases: an absent key throws, an explicit null is allowed, and a blank or
 * non-primitive value throws.
 */
internal fun JsonObject.nullableString(key: String, label: String): String? {
    if (!containsKey(key)) throw IllegalArgumentException("$label missing $key")
    if (this[key] is JsonNull) return null
    return string(key) ?: throw IllegalArgumentException("$label invalid $key")
}
