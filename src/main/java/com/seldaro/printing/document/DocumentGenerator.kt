/*
 * Turns typed data and shared document defaults into an HTML string.
 */
package com.seldaro.printing.document

/**
 * Pure-function HTML generator.
 */
public fun interface DocumentGenerator<T> {
    public fun generateHtml(data: T, config: DocumentConfig): String
}
