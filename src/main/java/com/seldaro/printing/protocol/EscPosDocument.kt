/*
 * Builds ESC/POS bytes by running the stored DSL block on a new builder each time encode is
 * called, so every call starts from scratch.
 */
package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType
import com.seldaro.printing.protocol.escpos.EscPosBuilder

/**
 * An ESC/POS document (DSL based).
 */
class EscPosDocument(
    private val builderBlock: EscPosBuilder.() -> Unit,
) : PrintDocument {
    override val protocol: ProtocolType = ProtocolType.EscPos
    override fun encode(opts: EncodeOptions): ByteArray {
        val builder = EscPosBuilder(opts.rupeeFallback)
        // Runs before the caller's block, so its commands come first in the output.
        builder.initialize()
        builder.builderBlock()
        return builder.build()
    }
}
