/*
 * Converts ProviderSettingsSnapshot to and from JSON through the generated serializer of
 * ProviderSettingsSnapshotWire, whose descriptor it reuses. Decoding reads the raw JSON tree and
 * passes selected provider and model keys to rejectExplicitNull. It then decodes the wire form and
 * rebuilds the snapshot so the snapshot's checks run. Encoding copies the fields into the wire
 * form and writes the resulting tree.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal object ProviderSettingsSnapshotSerializer : KSerializer<ProviderSettingsSnapshot> {
    private val delegate: KSerializer<ProviderSettingsSnapshotWire> = ProviderSettingsSnapshotWire.serializer()

    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): ProviderSettingsSnapshot {
        // Non-JSON formats fail here, because the key checks need the JsonElement tree.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("Provider settings snapshot requires JSON")
        val element = jsonDecoder.decodeJsonElement()
        // A missing providers key skips the loop, and a non-object or non-array value throws from
        // jsonObject or jsonArray.
        element.jsonObject["providers"]?.jsonArray?.forEach { providerElement ->
            val provider = providerElement.jsonObject
            provider.rejectExplicitNull("managedBy")
            provider["models"]?.jsonArray?.forEach { modelElement ->
                modelElement.jsonObject.rejectExplicitNull("displayName")
            }
        }
        // Decodes the tree already read, since decodeJsonElement consumed the input.
        val wire = jsonDecoder.json.decodeFromJsonElement(delegate, element)
        // Going through the constructor makes a bad revision, access or duplicate ids fail
        // decoding.
        return ProviderSettingsSnapshot(
            revision = wire.revision,
            access = wire.access,
            providers = wire.providers,
        )
    }

    override fun serialize(encoder: Encoder, value: ProviderSettingsSnapshot) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("Provider settings snapshot requires JSON")
        val element = jsonEncoder.json.encodeToJsonElement(
            delegate,
            ProviderSettingsSnapshotWire(
                revision = value.revision,
                access = value.access,
                providers = value.providers,
            ),
        )
        jsonEncoder.encodeJsonElement(element)
    }
}
