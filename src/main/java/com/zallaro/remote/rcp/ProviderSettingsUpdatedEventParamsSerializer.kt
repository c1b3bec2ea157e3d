/*
 * Maps update event parameters to and from JSON by way of the unvalidated wire class, and borrows
 * that class's descriptor so both share one schema. Both directions throw SerializationException
 * unless the encoder or decoder is a JSON one.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.jsonObject

internal object ProviderSettingsUpdatedEventParamsSerializer : KSerializer<ProviderSettingsUpdatedEventParams> {
    private val delegate = ProviderSettingsUpdatedEventParamsWire.serializer()
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: ProviderSettingsUpdatedEventParams) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("Provider settings event requires JSON")
        // Encoding through the wire serializer keeps field names and defaults consistent with the
        // decode path.
        val payload = jsonEncoder.json.encodeToJsonElement(
            delegate,
            ProviderSettingsUpdatedEventParamsWire(
                revision = value.revision,
                providerId = value.providerId,
            ),
        )
        jsonEncoder.encodeJsonElement(payload)
    }

    override fun deserialize(decoder: Decoder): ProviderSettingsUpdatedEventParams {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("Provider settings event requires JSON")
        val payload = jsonDecoder.decodeJsonElement().jsonObject
        // The raw object is checked before decoding because afterward an absent providerId and an
        // explicit null both become null.
        rejectExplicitNull(payload, "providerId")
        val wire = jsonDecoder.json.decodeFromJsonElement(delegate, payload)
        // Building the public class reruns its init checks, so an invalid revision or blank
        // providerId fails here.
        return ProviderSettingsUpdatedEventParams(wire.revision, wire.providerId)
    }
}
