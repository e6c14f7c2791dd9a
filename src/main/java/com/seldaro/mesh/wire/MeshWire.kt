package com.seldaro.mesh.wire

import com.seldaro.mesh.internal.meshJson
import com.seldaro.mesh.transport.MeshFrame
import kotlinx.serialization.json.JsonNull

/**
 * Mesh wire encoding/decoding helpers using the core-wide mesh JSON instance.
 */
internal fun MeshFrame.toWire(): String {
    // A blank payloadJson becomes JSON null. Any other text is parsed, so malformed payload text
    // throws here instead of being sent.
    val payload = if (payloadJson.isBlank()) JsonNull else meshJson.parseToJsonElement(payloadJson)
    val envelope = MeshFrameEnvelope(event, payload)
    return meshJson.encodeToString(MeshFrameEnvelope.serializer(), envelope)
}

internal fun parseMeshFrame(text: String): MeshFrame? =
    try {
        val envelope = meshJson.decodeFromString(MeshFrameEnvelope.serializer(), text)
        // Any decode error or a blank event gives null. A missing payload comes back as the text
        // "null", not blank: {"event":"X"} gives MeshFrame("X", "null").
        if (envelope.event.isBlank()) null else MeshFrame(envelope.event, envelope.payload.toString())
    } catch (e: Exception) {
        null
    }
