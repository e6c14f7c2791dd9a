/*
 * Converts ObjectiveMethods to and from one flat JSON object in which adapter flags are top-level
 * boolean keys beside the optional experimental and reasons keys. Both directions go through
 * JsonElement, so any non-JSON encoder or decoder is rejected with an exception. Decoding is
 * lenient: shapes it does not expect are dropped silently rather than reported.
 */
package com.seldaro.ai.training

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ObjectiveMethodsSerializer : KSerializer<ObjectiveMethods> {
    private val delegate = JsonElement.serializer()
    /**
     * The JsonElement descriptor is reused because the object has open, arbitrary keys that no
     * fixed class descriptor could list.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor
    override fun serialize(encoder: Encoder, value: ObjectiveMethods) {
        val json = encoder as? JsonEncoder ?: throw SerializationException("ObjectiveMethods is JSON-only")
        json.encodeJsonElement(
            buildJsonObject {
                value.adapters.forEach { (k, v) -> put(k, v) }
                // A false value is written as an absent key, which deserialize reads back as
                // false, so the value round-trips.
                if (value.experimental) put("experimental", true)
                if (value.reasons.isNotEmpty()) put("reasons", buildJsonObject { value.reasons.forEach { (k, v) -> put(k, v) } })
            },
        )
    }
    override fun deserialize(decoder: Decoder): ObjectiveMethods {
        val json = decoder as? JsonDecoder ?: throw SerializationException("ObjectiveMethods is JSON-only")
        val elem = json.decodeJsonElement()
        // Arrays, bare primitives and null decode to all defaults instead of failing.
        val obj = (elem as? JsonObject) ?: return ObjectiveMethods()
        val adapters = mutableMapOf<String, Boolean>()
        val reasons = mutableMapOf<String, String>()
        var experimental = false
        for ((k, v) in obj) {
            when {
                // Only content equal to true counts, so both true and the string "true" give true,
                // while 1 gives false.
                k == "experimental" -> experimental = (v as? JsonPrimitive)?.content == "true"
                // Only string values are kept, so in {"lora": 3, "full": "no GPU"} only full
                // survives.
                k == "reasons" -> (v as? JsonObject)?.forEach { (rk, rv) -> (rv as? JsonPrimitive)?.takeIf { it.isString }?.let { reasons[rk] = it.content } }
                // Any other non-string primitive is an adapter flag; values other than true/false are skipped.
                v is JsonPrimitive && v !is JsonNull && !v.isString -> when (v.content) {
                    "true" -> adapters[k] = true
                    "false" -> adapters[k] = false
                }
            }
        }
        // For example, {"lora":true,"full":"yes","experimental":true} yields adapters {lora=true}
        // and experimental true, because the string value for full is skipped.
        return ObjectiveMethods(adapters, experimental, reasons)
    }
}
