/*
 * Converts ImageSource to and from JSON through ImageSourceWire, which supplies the descriptor and
 * the field-by-field encoding. Decoding reads the raw element first, so explicit null geometry is
 * caught while it still differs from an absent key. It then copies the fields into ImageSource,
 * whose init checks run last. Formats other than JSON are refused in both directions.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject

object ImageSourceSerializer : KSerializer<ImageSource> {
    override val descriptor: SerialDescriptor = ImageSourceWire.serializer().descriptor

    override fun deserialize(decoder: Decoder): ImageSource {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("ImageSource requires JSON decoding")
        val element = jsonDecoder.decodeJsonElement()
        // jsonObject throws IllegalArgumentException for arrays or primitives, and this rethrows
        // it as a SerializationException.
        val objectValue = runCatching { element.jsonObject }.getOrElse {
            throw SerializationException("ImageSource must be a JSON object")
        }
        // A missing key yields Kotlin null, not JsonNull, so omitted geometry passes and only
        // input such as "displayWidth": null is refused.
        if (
            objectValue["displayWidth"] is JsonNull ||
            objectValue["displayHeight"] is JsonNull
        ) {
            throw SerializationException(
                "display geometry must be omitted instead of null"
            )
        }
        val wire = jsonDecoder.json.decodeFromJsonElement(ImageSourceWire.serializer(), element)
        // Building the object here runs ImageSource's require checks, so bad geometry escapes as
        // IllegalArgumentException, not SerializationException.
        return ImageSource(
            type = wire.type,
            mediaType = wire.mediaType,
            data = wire.data,
            url = wire.url,
            fileId = wire.fileId,
            size = wire.size,
            version = wire.version,
            displayWidth = wire.displayWidth,
            displayHeight = wire.displayHeight
        )
    }

    override fun serialize(encoder: Encoder, value: ImageSource) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("ImageSource requires JSON encoding")
        val wire = ImageSourceWire(
            type = value.type,
            mediaType = value.mediaType,
            data = value.data,
            url = value.url,
            fileId = value.fileId,
            size = value.size,
            version = value.version,
            displayWidth = value.displayWidth,
            displayHeight = value.displayHeight
        )
        // The tree is built with the encoder's own Json instance, so that configuration applies
        // before the element is written.
        jsonEncoder.encodeJsonElement(
            jsonEncoder.json.encodeToJsonElement(ImageSourceWire.serializer(), wire)
        )
    }
}
