package com.seldaro.core.feature.money

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializer for [Money]. The wire format is the bare integer
 * smallest-unit count, e.g. `{"price": 1999}`.
 */
object MoneySerializer : KSerializer<Money> {

    /**
     * Named after Money's qualified name; requireNotNull fails only if that name is null, as for
     * local or anonymous classes.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(requireNotNull(Money::class.qualifiedName), PrimitiveKind.LONG)

    /**
     * Only amountInSmallestUnit is written, so currency never travels on the wire.
     */
    override fun serialize(encoder: Encoder, value: Money) = encoder.encodeLong(value.amountInSmallestUnit)

    override fun deserialize(decoder: Decoder): Money = Money.fromSmallestUnit(decoder.decodeLong())
}
