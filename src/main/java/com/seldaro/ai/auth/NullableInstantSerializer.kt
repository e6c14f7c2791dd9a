/*
 * Converts nullable kotlin.time.Instant values to and from their ISO-8601 string form, writing an
 * explicit null for null. The descriptor is marked nullable so that formats accept a null token as
 * well as a string.
 */
package com.seldaro.ai.auth

import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * `Instant?` <-> ISO-8601 string serializer.
 */
object NullableInstantSerializer : KSerializer<Instant?> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("kotlin.time.Instant?", PrimitiveKind.STRING).nullable

    override fun serialize(encoder: Encoder, value: Instant?) {
        if (value == null) encoder.encodeNull()
        else encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): Instant? =
        if (decoder.decodeNotNullMark()) Instant.parse(decoder.decodeString()) else decoder.decodeNull()
}
