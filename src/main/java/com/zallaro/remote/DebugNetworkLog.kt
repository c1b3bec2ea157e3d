/*
 * Writes debug network traces for HTTP calls, WebSocket lifecycle events and RCP messages through
 * AppLogger under the "network" tag. Each public method checks enabled() first and returns before
 * building any text when it is false. Message content is reduced before logging: bodies become
 * byte counts, headers keep names only, and URLs keep scheme, host, port and path. write() then
 * splits long messages into fixed-size pieces for safeLog.
 */
package com.zallaro.remote

import com.zallaro.remote.logging.AppLogRedactor
import com.zallaro.remote.logging.AppLogger
import java.net.URI
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response

object DebugNetworkLog {

    private const val CHUNK_SIZE = 3500

    fun httpRequest(
        call: String,
        request: Request,
        body: String? = null,
    ) {
        // trimIndent strips the raw string's shared indentation and its leading and trailing blank
        // lines, so each field sits on its own unindented line.
        if (!enabled()) return
        write(
            """
            --> HTTP $call
            ${request.method} ${urlSummary(request.url.toString())}
            headers=${headersToString(request.headers)}
            body=${sanitizeBody(body)}
            """.trimIndent()
        )
    }

    fun httpResponse(
        call: String,
        response: Response,
        body: String?,
        elapsedMs: Long,
    ) {
        if (!enabled()) return
        write(
            """
            <-- HTTP $call ${response.code} ${response.message} (${elapsedMs}ms)
            url=${urlSummary(response.request.url.toString())}
            headers=${headersToString(response.headers)}
            body=${sanitizeBody(body)}
            """.trimIndent()
        )
    }

    fun httpFailure(
        call: String,
        request: Request,
        error: Throwable,
        elapsedMs: Long,
    ) {
        // Only the exception's simple class name is logged, not its message or stack trace.
        if (!enabled()) return
        write(
            """
            <-- HTTP $call FAILED (${elapsedMs}ms)
            ${request.method} ${urlSummary(request.url.toString())}
            errorType=${error.javaClass.simpleName}
            """.trimIndent()
        )
    }

    fun webSocketConnect(
        url: String,
        managerMode: Boolean,
    ) {
        if (!enabled()) return
        write(
            """
            --> WS connect
            url=${urlSummary(url)}
            managerMode=$managerMode
            """.trimIndent()
        )
    }

    fun webSocketOpen(url: String, response: Response) {
        if (!enabled()) return
        write(
            """
            <-- WS open
            url=${urlSummary(url)}
            status=${response.code} ${response.message}
            headers=${headersToString(response.headers)}
            """.trimIndent()
        )
    }

    fun webSocketFailure(url: String, error: Throwable, response: Response?) {
        if (!enabled()) return
        // The body is never read; contentLength() gives -1 for an unknown length, and takeIf turns
        // that, like a missing response, into "unknown".
        val bodyBytes = response?.body?.contentLength()?.takeIf { it >= 0 }?.toString() ?: "unknown"
        write(
            """
            <-- WS failure
            url=${urlSummary(url)}
            status=${response?.let { "${it.code} ${it.message}" } ?: "<none>"}
            headers=${response?.let { headersToString(it.headers) } ?: "<none>"}
            body=<redacted bytes=$bodyBytes>
            errorType=${error.javaClass.simpleName}
            """.trimIndent()
        )
    }

    fun webSocketClosing(url: String, code: Int, reason: String) {
        if (!enabled()) return
        // The close reason is reduced to its UTF-8 byte count, so its text never reaches the log.
        write(
            "WS closing url=${urlSummary(url)} code=$code reasonBytes=${reason.toByteArray(Charsets.UTF_8).size}"
        )
    }

    fun webSocketClosed(url: String, code: Int, reason: String) {
        if (!enabled()) return
        write(
            "WS closed url=${urlSummary(url)} code=$code reasonBytes=${reason.toByteArray(Charsets.UTF_8).size}"
        )
    }

    fun rcpPairRequest(body: String) {
        if (!enabled()) return
        write("--> RCP pair payload=${sanitizeBody(body)}")
    }

    fun rcpRequest(id: Long, method: String, body: String) {
        if (!enabled()) return
        write("--> RCP request id=$id method=$method payload=${sanitizeBody(body)}")
    }

    /**
     * The body comes as a lambda, so the string is produced only after the enabled() check passes.
     */
    fun rcpResponse(id: Long, body: () -> String) {
        if (!enabled()) return
        write("<-- RCP response id=$id payload=${sanitizeBody(body())}")
    }

    fun rcpEvent(method: String, params: String?) {
        if (!enabled()) return
        write("<-- RCP event method=$method payload=${sanitizeBody(params)}")
    }

    fun rcpFrame(direction: String, plainBytes: Int, encryptedBytes: Int) {
        if (!enabled()) return
        write("RCP frame $direction plainBytes=$plainBytes encryptedBytes=$encryptedBytes")
    }

    /**
     * Joins fields as name=value pairs separated by &, keeping them percent-encoded; an empty form
     * yields an empty string.
     */
    fun formBodyToString(body: FormBody): String = buildString {
        for (index in 0 until body.size) {
            if (index > 0) append('&')
            append(body.encodedName(index))
            append('=')
            append(body.encodedValue(index))
        }
    }

    /**
     * Expects a System.nanoTime() reading; integer division truncates, so 2,999,999 ns elapsed
     * reports 2 ms.
     */
    fun elapsedMs(startedNanos: Long): Long = (System.nanoTime() - startedNanos) / 1_000_000

    /**
     * Header values are never printed; names() is a set, so a header sent twice appears once.
     */
    private fun headersToString(headers: Headers): String = when {
        headers.size == 0 -> "{}"
        else -> headers.names().joinToString(prefix = "{", postfix = "}") { name ->
            "$name=<present>"
        }
    }

    /**
     * Counts UTF-8 bytes, not characters, so "héllo" reports bytes=6.
     */
    internal fun sanitizeBody(body: String?): String = when {
        body == null -> "<none>"
        body.isEmpty() -> "<empty>"
        else -> "<redacted bytes=${body.toByteArray(Charsets.UTF_8).size}>"
    }

    internal fun urlSummary(value: String?): String {
        if (value.isNullOrBlank()) return "<missing-url>"
        // An unparsable string and, in the next check, a relative reference such as "/v1/pair"
        // with no scheme or host both become <redacted-url>.
        val uri = runCatching { URI(value) }.getOrNull() ?: return "<redacted-url>"
        if (uri.scheme.isNullOrBlank() || uri.host.isNullOrBlank()) return "<redacted-url>"
        return AppLogRedactor.redact(URI(uri.scheme, null, uri.host, uri.port, uri.path, null, null).toString())
    }

    private fun write(message: String) {
        // A message of up to 3,500 characters goes out in one call; an 8,000-character one becomes
        // three calls of 3,500, 3,500 and 1,000 characters, in order.
        if (message.length <= CHUNK_SIZE) {
            safeLog(message)
            return
        }
        message.chunked(CHUNK_SIZE).forEach(::safeLog)
    }

    private fun safeLog(message: String) {
        AppLogger.debug("network", message)
    }

    /**
     * As written this returns false, so every entry point above returns before write() is reached.
     */
    private fun enabled(): Boolean = false
}
