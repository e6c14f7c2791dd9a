package com.seldaro.mesh.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Socket-frame envelope this core puts on the wire: `{event, payload}`.
 */
@Serializable
internal data class MeshFrameEnvelope(
    val event: String,
    val payload: JsonElement = JsonNull,
)
