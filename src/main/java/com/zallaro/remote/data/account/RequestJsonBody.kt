/*
 * Makes one authenticated call to the account API and returns the response's data element. The URL
 * is the normalized issuer plus the path, and the session's bearer token is sent with it. Failures
 * are raised as AccountApiError, tagged with the endpoint and a category.
 */
package com.zallaro.remote.data.account

import com.zallaro.remote.data.remote.RemoteAuthSession
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun CoroutineScope.requestJsonBody(
    api: RemoteAccountApi,
    session: RemoteAuthSession,
    endpoint: AccountEndpoint,
    path: String,
    body: String?
): JsonElement {
    // An issuer that cannot be normalized is a contract error, not a transport one.
    val issuer = try { RemoteAccountApi.normalizedIssuer(session.issuer) } catch (t: Exception) {
        throw AccountApiError(null, t.message, endpoint, AccountErrorCategory.CONTRACT, cause = t)
    }
    val builder = Request.Builder().url(issuer + path).header("Accept", "application/json")
        .header("Authorization", "Bearer ${session.accessToken}")
    // A null body means GET, and any other body is sent as a POST with the JSON media type.
    if (body == null) builder.get() else builder.post(body.toRequestBody(RemoteAccountApi.JSON_MEDIA_TYPE))
    val result = try {
        api.http.newCall(builder.build()).execute().use { response ->
            response.code to response.body?.string().orEmpty()
        }
    } catch (t: IOException) {
        // If the coroutine was cancelled, this rethrows the cancellation instead of reporting a
        // transport error.
        coroutineContext.ensureActive()
        throw AccountApiError(null, t.message, endpoint, AccountErrorCategory.TRANSPORT, cause = t)
    }
    val parsed = runCatching { RemoteAccountApi.JSON.parseToJsonElement(result.second).jsonObject }.getOrNull()
    // A body that isn't a JSON object yields no server message.
    val serverMessage = parsed?.string("message")
    val code = result.first
    // A 2xx reply still fails when the body says success is false, so a 200 with that flag is
    // mapped through categoryFor(200).
    if (code !in 200..299 || parsed?.boolean("success") == false) {
        throw AccountApiError(code, serverMessage, endpoint, RemoteAccountApi.categoryFor(code))
    }
    // A 2xx reply whose body is not a JSON object or has no data key is a contract error.
    return parsed?.get("data") ?: throw AccountApiError(code, "missing data", endpoint, AccountErrorCategory.CONTRACT)
}
