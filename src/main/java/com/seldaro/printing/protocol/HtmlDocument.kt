package com.seldaro.printing.protocol

import com.seldaro.printing.model.ProtocolType

/**
 * A document for HTML output, encoded as the bytes of its HTML text.
 */
data class HtmlDocument(
    val html: String,
    val title: String,
) : PrintDocument {
    override val protocol: ProtocolType = ProtocolType.Html
    /**
     * Encodes the HTML text as UTF-8; opts and title are not used.
     */
    override fun encode(opts: EncodeOptions): ByteArray = html.encodeToByteArray()
}
