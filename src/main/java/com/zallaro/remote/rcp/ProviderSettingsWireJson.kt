package com.zallaro.remote.rcp

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Json for provider-settings payloads; their serializers check explicit nulls themselves. */
val providerSettingsWireJson: Json = Json { ignoreUnknownKeys = true }

/** Failure kinds a provider-settings error may carry (see providerSettingsAfterMutationFailure). */
val PROVIDER_SETTINGS_FAILURE_KINDS = setOf("version_conflict", "host_disabled", "refresh_failed", "model_unavailable")

/** An optional field may be omitted, but an explicit null is rejected. */
fun JsonObject.rejectExplicitNull(field: String) {
    if (this[field] is JsonNull) throw SerializationException("$field must not be null")
}

@JvmName("rejectExplicitNullIn")
fun rejectExplicitNull(payload: JsonObject, field: String) = payload.rejectExplicitNull(field)
