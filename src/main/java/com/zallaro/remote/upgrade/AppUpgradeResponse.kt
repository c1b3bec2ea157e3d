/*
 * Turns an upgrade-check response body into an AppUpgradeInfo, or null when the server reports no
 * update. The root must be an object; its data field is then validated field by field with the
 * local text and required helpers before the result is built, and any breach throws
 * AppUpgradeContractException.
 */
package com.zallaro.remote.upgrade

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Reads `{"data": null}` (no update) or `{"data": {version_code, version_name, download_url,
 * update_type, features, official_site?}}`. Anything else is an [AppUpgradeContractException].
 */
internal fun parseAppUpgradeResponse(text: String): AppUpgradeInfo? {
    // Malformed JSON and valid non-object JSON, such as an array, fail with the same exception.
    val root = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
        ?: throw AppUpgradeContractException("upgrade response must be a JSON object")
    val data = root["data"]
    // A missing data key and an explicit null both mean no update.
    if (data == null || data is JsonNull) return null
    if (data !is JsonObject) throw AppUpgradeContractException("upgrade data must be an object")
    // Only JSON strings count, and they are trimmed, so "  " becomes empty and required rejects
    // it.
    fun text(key: String): String? = (data[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
    fun required(key: String): String =
        text(key)?.takeIf { it.isNotEmpty() } ?: throw AppUpgradeContractException("upgrade $key is required")
    val downloadUrl = required("download_url")
    if (downloadUrl.toHttpUrlOrNull() == null) throw AppUpgradeContractException("upgrade download_url is invalid")
    // features may be empty but must be present, while a blank official_site becomes null.
    return AppUpgradeInfo(
        versionCode = (data["version_code"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0L }
            ?: throw AppUpgradeContractException("upgrade version_code is required"),
        versionName = required("version_name"),
        downloadUrl = downloadUrl,
        updateType = AppUpdateType.fromWire(
            (data["update_type"] as? JsonPrimitive)?.intOrNull
                ?: throw AppUpgradeContractException("upgrade update_type is required"),
        ),
        features = text("features") ?: throw AppUpgradeContractException("upgrade features is required"),
        officialSite = text("official_site")?.takeIf { it.isNotEmpty() },
    )
}
