/*
 * Decodes a JSON field given either as one string or as an array of strings, joining the array
 * into a single comma-separated string; encoding writes the string unchanged.
 */
package com.seldaro.core.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object CsvOrListStringSerializer : KSerializer<String> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.seldaro.CsvOrListString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }

    override fun deserialize(decoder: Decoder): String {
        // Non-JSON formats read a plain string.
        val jsonDecoder = decoder as? JsonDecoder
            ?: return decoder.decodeString()

        val element = jsonDecoder.decodeJsonElement()
        // An array such as ["a", " ", null, "b"] becomes "a,b", since null, blank and nested items
        // are dropped; a JSON null or an object yields an empty string.
        return when (element) {
            is JsonArray -> element
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                .filter(String::isNotBlank)
                .joinToString(",")

            is JsonPrimitive -> element.contentOrNull.orEmpty()
            else -> ""
        }
    }
}
