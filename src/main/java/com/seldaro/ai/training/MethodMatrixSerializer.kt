/*
 * Encodes a MethodMatrix as its bare nested map, with no wrapper object around backends, and
 * rebuilds it by wrapping the decoded map.
 */
package com.seldaro.ai.training

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object MethodMatrixSerializer : KSerializer<MethodMatrix> {
    private val delegate = MapSerializer(
        String.serializer(),
        MapSerializer(String.serializer(), ObjectiveMethodsSerializer),
    )

    /**
     * Sharing the map's descriptor makes formats treat the matrix exactly as a plain two-level
     * map.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: MethodMatrix) =
        delegate.serialize(encoder, value.backends)

    /**
     * Keys are kept exactly as decoded.
     */
    override fun deserialize(decoder: Decoder): MethodMatrix =
        MethodMatrix(delegate.deserialize(decoder))
}
