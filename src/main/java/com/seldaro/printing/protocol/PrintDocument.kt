package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType

/**
 * A document ready to be encoded into printer-native, protocol-specific bytes.
 *
 * The [protocol] identifies which encoder is required.
 */
interface PrintDocument {
    /** The protocol this document is destined for. */
    val protocol: ProtocolType

    /** Encode this document into wire-ready bytes. */
    fun encode(opts: EncodeOptions): ByteArray
}
