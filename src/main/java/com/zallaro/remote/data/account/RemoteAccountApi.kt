package com.zallaro.remote.data.account

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

internal fun JsonElement.obj(label: String): JsonObject = this as? JsonObject ?: throw IllegalArgumentException("$label must be an object")
internal fun JsonElement.array(label: String): JsonArray = this as? JsonArray ?: throw IllegalArgumentException("$label must be an array")
internal fun JsonObject.optionalObject(key: String): JsonObject? = this[key] as? JsonObject
/**
 * Blank strings and non-primitives read as null. For a number the text of the number is returned.
 */
internal fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
internal fun JsonObject.boolean(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.number(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
/**
 * Fractional values and values outside the Int range read as null, so callers treat them as
 * absent.
 */
internal fun JsonObject.integer(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

internal fun JsonObject.requiredNumber(key: String, label: String): Double =
    number(key) ?: throw IllegalArgumentException("$label missing $key")

internal fun JsonObject.requiredBoolean(key: String, label: String): Boolean =
    boolean(key) ?: throw IllegalArgumentException("$label missing $key")

/**
 * Negative values are rejected with the same message as missing ones.
 */
internal fun JsonObject.requiredCount(key: String, label: String): Int =
    integer(key)?.takeIf { it >= 0 } ?: throw IllegalArgumentException("$label invalid $key")

/**
 * A missing key fails. An explicit JSON null gives null. A blank string, an object or an array
 * fails.
 */
internal fun JsonObject.nullableString(key: String, label: String): String? {
    if (!containsKey(key)) throw IllegalArgumentException("$label missing $key")
    if (this[key] is JsonNull) return null
    return string(key) ?: throw IllegalArgumentException("$label invalid $key")
}
