/*
 * Wraps a ready IPP payload with its media type and attributes; encoding ignores the options and
 * returns the stored payload array as is.
 */
package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType

/**
 * A pre-built IPP job payload.
 */
data class IppDocument(
    val mediaType: String, // application/pdf, image/urf, image/jpeg, …
    val payload: ByteArray,
    val attributes: Map<String, String> = emptyMap(),
) : PrintDocument {
    override val protocol: ProtocolType = ProtocolType.Ipp
    override fun encode(opts: EncodeOptions): ByteArray = payload
}
