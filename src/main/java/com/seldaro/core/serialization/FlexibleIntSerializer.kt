/*
 * Decodes an integer field that JSON may send as a number, a numeric string or a status word,
 * mapping known words to 200 or 500; encoding writes a plain int.
 */
package com.seldaro.core.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object FlexibleIntSerializer : KSerializer<Int> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.seldaro.FlexibleInt", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }

    override fun deserialize(decoder: Decoder): Int {
        val jsonDecoder = decoder as? JsonDecoder
            ?: return decoder.decodeInt()

        val element = jsonDecoder.decodeJsonElement()
        // A JSON array or object is not a primitive and makes decoding throw.
        val primitive = element.jsonPrimitive
        primitive.intOrNull?.let { return it }

        // Matching ignores case and surrounding spaces, so " ok " gives 200; other text that is
        // not an integer, such as "12.5", gives 0.
        return when (primitive.content.trim().uppercase()) {
            "SUCCESS", "OK" -> 200
            "ERROR", "FAILED", "FAILURE" -> 500
            else -> primitive.content.toIntOrNull() ?: 0
        }
    }
}
