package com.seldaro.core.error

import com.seldaro.core.network.AppJson
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Parse an error response body into an [ErrorResponse].
 *
 * The code is read from "code", falling back to "errorCode"; "message" and the
 * primitive entries of "details" are taken when present. Returns null for blank
 * or unparseable bodies and for bodies carrying none of these fields.
 */
fun decodeErrorEnvelope(body: String?): ErrorResponse? {
    if (body.isNullOrBlank()) return null
    val element = try {
        AppJson.json.parseToJsonElement(body)
    } catch (e: SerializationException) {
        return null
    }
    // Arrays or bare values at the root return null.
    val root = element as? JsonObject ?: return null

    // A blank or non-string "code" counts as absent, so {"code":"","errorCode":"x"} yields "x".
    val code = root.stringField("code") ?: root.stringField("errorCode")
    val message = root.stringField("message")
    val details = root.primitiveDetails()

    // A JSON object with none of these fields, such as {"foo":1}, returns null rather than an
    // all-empty envelope.
    if (code == null && message == null && details.isEmpty()) return null
    return ErrorResponse(
        status = "ERROR",
        code = code.orEmpty(),
        message = message.orEmpty(),
        details = details,
    )
}

private fun JsonObject.stringField(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

/** Collect only the primitive-valued "details" fields, ignoring nested objects/arrays and nulls. */
private fun JsonObject.primitiveDetails(): Map<String, String> {
    val node = get("details") as? JsonObject ?: return emptyMap()
    return buildMap {
        for ((k, v) in node) {
            // Numbers and booleans keep their text (3 becomes "3"); JSON null is skipped.
            if (v is JsonPrimitive) put(k, v.contentOrNull ?: continue)
        }
    }
}
