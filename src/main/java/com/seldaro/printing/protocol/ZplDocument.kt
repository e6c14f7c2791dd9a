/*
 * Builds ZPL bytes by running the stored DSL block on a new builder per encode call; no initialize
 * step comes before the block, and the options go unused.
 */
package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType
import com.seldaro.printing.protocol.zpl.ZplBuilder

/**
 * A ZPL document (DSL based).
 */
class ZplDocument(
    private val builderBlock: ZplBuilder.() -> Unit,
) : PrintDocument {
    override val protocol: ProtocolType = ProtocolType.Zpl
    override fun encode(opts: EncodeOptions): ByteArray {
        val builder = ZplBuilder()
        builder.builderBlock()
        return builder.build()
    }
}
