/*
 * Converts ProviderSettingsFailureData to and from JSON through the generated serializer of the
 * wire class. Field names and layout come from that class, while the public class's init checks
 * run on each decode. Both directions work only with a JSON encoder or decoder and throw
 * SerializationException otherwise.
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

internal object ProviderSettingsFailureDataSerializer : KSerializer<ProviderSettingsFailureData> {
    private val delegate = ProviderSettingsFailureDataWire.serializer()

    /**
     * Reusing the wire descriptor gives both classes one shared schema.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): ProviderSettingsFailureData {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("Provider settings failure requires JSON")
        // The input is read whole first so its raw keys can be checked before typed decoding, and
        // jsonObject throws if the input is not an object.
        val element = jsonDecoder.decodeJsonElement()
        val objectValue = element.jsonObject
        // Optional fields may be omitted, but an explicit null is rejected.
        listOf("providerId", "modelId", "reason", "snapshot").forEach { field ->
            rejectExplicitNull(objectValue, field)
        }
        val wire = jsonDecoder.json.decodeFromJsonElement(delegate, element)
        // Building the public class here runs its require checks, so a decoded value with an
        // unknown kind or a misplaced reason fails with IllegalArgumentException.
        return ProviderSettingsFailureData(
            failureKind = wire.failureKind,
            providerId = wire.providerId,
            modelId = wire.modelId,
            retryable = wire.retryable,
            reason = wire.reason,
            snapshot = wire.snapshot,
        )
    }

    override fun serialize(encoder: Encoder, value: ProviderSettingsFailureData) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("Provider settings failure requires JSON")
        val element = jsonEncoder.json.encodeToJsonElement(
            delegate,
            ProviderSettingsFailureDataWire(
                failureKind = value.failureKind,
                providerId = value.providerId,
                modelId = value.modelId,
                retryable = value.retryable,
                reason = value.reason,
                snapshot = value.snapshot,
            ),
        )
        jsonEncoder.encodeJsonElement(element)
    }
}
