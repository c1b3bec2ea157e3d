/*
 * Masks secrets in log text by running five regex replacements in a fixed sequence. Each one keeps
 * the key or prefix it matched and replaces only the captured value, while base64 payloads become
 * a note of their length.
 */
package com.zallaro.remote.logging

internal object AppLogRedactor {
    private val jsonSecretRegex = Regex(
        pattern = """(?i)("(?:access_token|refresh_token|id_token|client_secret|authorization|ticket)"\s*:\s*")([^"]*)"""",
    )
    private val jsonBase64Regex = Regex(
        pattern = """(?i)("base64"\s*:\s*")([^"]*)"""",
    )
    /**
     * Keys match only at the start of the string or after ? or &, so text such as xcode= is left
     * unchanged.
     */
    private val formSecretRegex = Regex(
        pattern = """(?i)(^|[?&])(client_secret|code_verifier|refresh_token|token|code|ticket)=([^&]*)""",
    )
    private val relayConnectPathRegex = Regex(
        pattern = """(?i)(/connect/)([^?\s]+)""",
    )
    private val bearerRegex = Regex(
        pattern = """Bearer\s+[^\s,}"']+""",
    )

    /**
     * JSON secrets are replaced first, so an "authorization" value holding Bearer text is already
     * <redacted> before bearerRegex runs. A 12-character base64 value becomes <base64 12 chars>.
     */
    fun redact(value: String): String {
        return value
            .replace(jsonSecretRegex) { match -> "${match.groupValues[1]}<redacted>\"" }
            .replace(relayConnectPathRegex) { match -> "${match.groupValues[1]}<redacted>" }
            .replace(formSecretRegex) { match -> "${match.groupValues[1]}${match.groupValues[2]}=<redacted>" }
            .replace(bearerRegex, "Bearer <redacted>")
            .replace(jsonBase64Regex) { match -> "${match.groupValues[1]}<base64 ${match.groupValues[2].length} chars>\"" }
    }
}
