package com.seldaro.commerce.feature.document

/**
 * Per-document-type renderer contract: turns an entity of type [T]
 * into an HTML document.
 */
interface DocumentGenerator<T> {
    /**
     * Returns the whole document as one HTML string, sized and styled per config.
     */
    fun generateHtml(data: T, config: DocumentConfig): String
}
